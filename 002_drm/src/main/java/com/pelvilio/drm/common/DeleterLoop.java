package com.pelvilio.drm.common;

import com.pelvilio.drm.util.Logger;

/**
 * Handles one key at a time, the head of the delete queue. The key stays at the head until
 * finishElement removes it.
 */
final class DeleterLoop implements Runnable
{

    private SelectiveDownloadManager manager;

    DeleterLoop(SelectiveDownloadManager m)
    {
        manager = m;
    }

    @Override
    public final void run()
    {


        // este hilo comprueba mientras haya elementos para borrar. en
        // caso de no haber se para automaticamente.
        while (!manager.deleteQueue.isEmpty())
        {

            Element elemento;
            elemento = manager.deleteQueue.isEmpty() ? null
                    : (Element) manager.elements.get(manager.deleteQueue.element());

            // si el elemento no es nulo y el estado no es el de borrando
            // hacemos el remove de este.
            if (elemento != null && elemento.getStatus() != ElementState.DELETING)
            {
                // Se borra el elemento y se pasa a estado borrando
                // por si falla la borradura no entre en bucle

                try
                {
                    FileStore.getInstance().deleteElement(elemento);
                }
                catch (Exception ex)
                {
                    Logger.logError("Error deleting element" + ex.getMessage());
                }


            }

            // esperamos un tiempo de comprobacion y repetimos el ciclo

            try
            {
                Thread.sleep(manager.pollInterval);
            }
            catch (InterruptedException ex)
            {
                // The loop stops; the next start or the next queued delete starts it again.
                Thread.currentThread().interrupt();
                return;
            }
        }

        Logger.logDebug("delete queue empty. Stop deleter loop thread");


    }
}
