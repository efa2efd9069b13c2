/*
 * Entry point that chains the windows: login, then a version lookup on the server, then download
 * options, then the progress window, passing one ConnectionData and one FTPManager along. Each
 * step runs only if the previous window set its flag. A failure during the lookup shows an error
 * and exits with status -1.
 */
package es.altenor.utils;

import java.io.IOException;

import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class FTPClientDownload {    
    
    public static void main(String [] args) {

        FTPManager ftpManager = new FTPManager();
        ConnectionData data = new ConnectionData();
        ConnectionForm connectionForm = new ConnectionForm(data);    

        connectionForm.open();

        if(data.getConnection()){            
            
            String[] versions = new String[0];
            try {
                versions = ftpManager.getVersions(data.getUser(), data.getPass());
            } catch (FTPConnectionClosedException ex) {
                MessageBox messageBox = new MessageBox(new Shell(), SWT.ICON_ERROR);
                messageBox.setMessage("Error al conectar con el servidor. Revise los datos.");
                messageBox.open();
                System.exit(-1);
            } catch (IOException ex) {
                MessageBox messageBox = new MessageBox(new Shell(), SWT.ICON_ERROR);
                messageBox.setMessage("Error al conectar. Servidor no encontrado.");
                messageBox.open();
                System.exit(-1);
            }
            
            DownloadForm downloadForm = new DownloadForm(data, versions);
            downloadForm.open();
            
            if(data.getDownload()){
                ProgressForm progressForm = new ProgressForm(ftpManager, data);
                progressForm.open();
            }
            
        }
    }    
}
