/*
 * Records in an SQLite file which file paths each element installed, so deleting an element
 * removes only the files no other element still lists. All instances share one static connection
 * that init opens on demand and close shuts. Every operation calls init first, so use after close
 * reopens the connection. Table a holds unique (b, c) pairs, an element key and a path. SQL errors
 * from put and remove escape unchecked through sneakyThrow, while query declares them.
 */
package com.pelvilio.drm.common;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import com.pelvilio.drm.util.Logger;
import org.apache.commons.dbutils.DbUtils;

public class EmbeddedFilesDataBase implements RecordStore{

    /**
     * Static, so closing it through any instance closes it for all of them.
     */
    private static Connection connection = null;
    // Table creation and verification
    private static boolean schemaChecked = false;
    private static final String databasePath = AppConfig.dataFolder+File.separator+"emda";

    private void init() throws ClassNotFoundException, SQLException{
        // Reopens lazily after close closes the connection. The table check runs only once per
        // process.
        if(connection == null || connection.isClosed()){
            Logger.logDebug("--- Creating connection data base");
            // Loads the SQLite JDBC driver so DriverManager can resolve the jdbc:sqlite URL; a
            // missing driver raises ClassNotFoundException.
            Class.forName("org.sqlite.JDBC");
            connection = DriverManager.getConnection("jdbc:sqlite:"+databasePath);
            //create records table if it does not exist
            if(schemaChecked == false) {
               schemaChecked = true;
               DatabaseMetaData dmb = connection.getMetaData();
               // Looks up a table named exactly a; an empty result means it must be created.
               ResultSet rs = dmb.getTables(null, null, "a",null);
               if(rs.next() == false){
                    Logger.logDebug("Creating table data base files");
                    Statement stmt = connection.createStatement();
                    //cel1 = fileId
                    //cel2 = path
                    stmt.executeUpdate("CREATE TABLE a(b TEXT NOT NULL,c TEXT NOT NULL,unique (b, c))");
                    stmt.close();
               }
               rs.close();
             }
        }
    }

    /**Closes the Connection */
    @Override
    public final void close() {
       // closeQuietly ignores a null connection and swallows SQLException, so close before any
       // init does nothing.
       DbUtils.closeQuietly(connection);
    }


    @Override
    public final void put(String key, String value){
        try {
            init();
       
            Logger.logDebug("adding element to BBDD - "+key+" - "+value);
           
            // A new statement is prepared for each call and closed in finally.
            PreparedStatement stmt = connection.prepareStatement("insert into a values(?,?);");
            stmt.setString(1, key);
            stmt.setString(2, value);
            try {
                // Inserting the same key and path twice violates unique (b, c) and raises
                // SQLException here, which the caller receives unchecked.
                stmt.execute();
            } catch (SQLException e) {
                throw new SQLException(e);
            } finally {
                DbUtils.closeQuietly(stmt);
            }    
        }
        catch (Throwable t) { throw sneakyThrow(t); }
     }

     @Override
     public final int remove(String fileId) {
          try {
               init();
               Logger.logDebug("removing all values:"+fileId);
               PreparedStatement stmt = connection.prepareStatement("DELETE FROM a WHERE b= ?");
               stmt.setString(1, fileId);
               try {
                    // Returns the number of rows deleted, 0 when the key has none.
                    return stmt.executeUpdate();
               } catch (SQLException e) {
                    throw new SQLException(e);
               } finally {
                    DbUtils.closeQuietly(stmt);
               }
          }  
          catch (Throwable t) { throw sneakyThrow(t); }

       }

    @Override
    public final List query(String key) throws ClassNotFoundException, SQLException{
       init();

       // Stays empty when the key has no paths or all of its paths are shared.
       List<String> results = new ArrayList();
       Logger.logDebug("getting values not repeated:"+key);
       // The subquery keeps paths that occur in exactly one row of the whole table, so a path
       // registered under two keys is excluded for both.
       PreparedStatement stmt = connection.prepareStatement("SELECT c FROM a WHERE b= ? AND c IN(SELECT c FROM a GROUP BY c HAVING COUNT(c) = 1)");
       try {
            stmt.setString(1, key);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                 results.add(rs.getString("c"));
            }
            rs.close();
       } finally {
            DbUtils.closeQuietly(stmt);
       }
	
        return results;
	}

     /**
      * Uses the static connection directly, so init must already have run.
      */
     private static void printAll() throws SQLException {
          Statement statement = connection.createStatement();
          ResultSet rs = statement.executeQuery("SELECT * FROM a");
          System.out.println("b\tc");
          while(rs.next()) {
               System.out.println(rs.getString("b") + "\t" + rs.getString("c"));
          }
          rs.close();
     }

     /**
      * Manual check that runs put, query and remove in sequence against the database file.
      */
     public static void main(String[] args) {
           EmbeddedFilesDataBase db = new EmbeddedFilesDataBase();
          try {
            db.init();
            db.put("1", "C:/unico1");
            db.put("1", "C:/unico1");
            db.put("1", "C:/repetido1");

            db.put("2", "C:/unico2");
            db.put("2", "C:/repetido1");

          Logger.logDebug("ALL VALUES:");
          EmbeddedFilesDataBase.printAll();

          Logger.logDebug("GET VALUES NOT REPEATED:");
          List l = db.query("1");
          Logger.logDebug(l.toString());

          Logger.logDebug("REMOVE:");
          db.remove("1");
          EmbeddedFilesDataBase.printAll();


          } catch (ClassNotFoundException e) {
            e.printStackTrace();
          } catch (SQLException e) {
            e.printStackTrace();
          } catch(Exception e){
              e.printStackTrace();
          }
        }

    /** Rethrows any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so a checked exception passes without being declared; the
        // RuntimeException return type lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }
}
