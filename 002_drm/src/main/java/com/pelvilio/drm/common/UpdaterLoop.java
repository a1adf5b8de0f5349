package com.pelvilio.drm.common;

import com.pelvilio.drm.util.Logger;

/**
 * Runs while the update queue is not empty and checks every pollInterval, 5000 ms by default. It
 * ends when the queue empties and is restarted by startUpdaterThread.
 */
final class UpdaterLoop implements Runnable
{

    private SelectiveDownloadManager manager;

    UpdaterLoop(SelectiveDownloadManager m)
    {
        manager = m;
    }

    @Override
    public final void run()
    {
        while (!manager.updateQueue.isEmpty())
        {
            //  miramos si hay algun elemento en cola
            // Miramos si hay alguno de updater disponible.
            Element e = manager.peekUpdateElement();

            if (e != null)
            {
                // miramos el estado del hilo
                if (!BUpdater.getInstance().isRunning())
                {
                    // Lanzamos el siguiente update
                    try
                    {
                        // launch update ALL
                        Logger.logDebug(" LAUNCHING ALL Scope Synchro from manager");
                        // While the updater is idle, this starts an "all" scope sync, not just the
                        // element it peeked. Exceptions are logged so the loop keeps polling.
                        BUpdater.getInstance().syncWithScope(false, "all");

                    }
                    catch (Exception ex)
                    {
                        Logger.logError("Error launching element: " + ex.getMessage());
                    }
                }

            }

            // esperamos un tiempo de comprobacion y repetimos el ciclo
            try
            {
                Thread.sleep(manager.pollInterval);
            }
            catch (InterruptedException ex)
            {
            }
        }

        Logger.logDebug("update queue empty. Stop updater loop thread");
    }

}
