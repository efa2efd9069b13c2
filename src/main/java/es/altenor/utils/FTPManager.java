package es.altenor.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Optional;
import java.util.Vector;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

public class FTPManager {

	/**
	 * Read once when the class loads; setting the ftp.server property later has no effect.
	 */
	private static String SERVER = System.getProperty("ftp.server", "ftp.vendor.example");
	
	private FTPClient ftp;
	
	/**
	 * Parallel with filesSize: index i in filesSize is the size of the path at index i in files,
	 * and loadFiles adds to both in the same step.
	 */
	private Vector<String> files;
	private Vector<Integer> filesSize;
	private Vector<String> directories;
	private Integer totalSize;
	
	public FTPManager() {
		files = new Vector<String>();
		filesSize = new Vector<Integer>();
		directories = new Vector<String>();
		totalSize = 0;
		
		ftp = new FTPClient();
	}
	
	/**
	 * A refused greeting ends the whole JVM with status 1 instead of throwing. Only I/O failures
	 * reach the caller, and the client is disconnected before they do.
	 */
	public void connect() throws IOException {
        try {
            ftp.connect(SERVER);

            // Comprobamos que se ha realizado una correcta conexión y mostramos su resultado
            int reply = ftp.getReplyCode();

            // Any 2xx reply counts as success, for example 220; a 421 reply does not.
            if (!FTPReply.isPositiveCompletion(reply)) {
                ftp.disconnect();
                System.err.println("Conexión rechazada.");
                System.exit(1);
            }
        } catch (IOException e) {
        	// Disconnect if connected
            if (ftp.isConnected()) {
                try {
                    ftp.disconnect();
                } catch (IOException f) {
                }
            }

            // Return exception
        	System.err.println("No se puede conectar al servidor.");
			e.printStackTrace();
			throw e;
        }
	}
	
	  /**
	   * Same as connect, but to the given server, and a refused greeting is reported as an
	   * IOException rather than ending the JVM.
	   */
	  public void connectar(String servidor) throws IOException {	
  
	 try {
            ftp.connect(servidor);

            // Comprobamos que se ha realizado una correcta conexión y mostramos su resultado
            int reply = ftp.getReplyCode();

            if (!FTPReply.isPositiveCompletion(reply)) {
                ftp.disconnect();
                System.err.println("Conexión rechazada.");
                // Thrown inside the try, so the catch below prints a second message and rethrows
                // it. The client is already disconnected there, so that disconnect is skipped.
                throw new IOException("Conexión rechazada.");
            }
		 }    
                catch (IOException e) {
				// Disconnect if connected
				if (ftp.isConnected()) {
					try {
						ftp.disconnect();
					} catch (IOException f) {
						System.err.println("No se puede conectar al servidor.");
						e.printStackTrace();
					}
				}
				// Return exception
				System.err.println("No se puede conectar al servidor.");
				e.printStackTrace();
				throw e;
			}
		}  
	
	public String[] obtnerFicherosFTP(String servidor, String user, String pass) throws IOException, FTPConnectionClosedException {
		String[] ficherosFTP = {};
		
		try {
			
			this.connectar(servidor);
			
			// A rejected login only sends logout; the method still goes on to list the directory.
			if(!ftp.login(user, pass))
			{
				ftp.logout();
			}
			
			// The client drops passive mode on every connect, so it is set again after each login,
			// before any listing or transfer.
			ftp.enterLocalPassiveMode();	
			
			//obtenemos listado de ficheros
			FTPFile[] ficheros = ftp.listFiles();
			ficherosFTP = new String[ficheros.length];
			
			for(int i = 0; i<ficheros.length; i++)
			{
				ficherosFTP[i] = ficheros[i].getName();
			}
			
			ftp.logout();
			
		}
		catch(Exception e){
			e.printStackTrace();
			// Rethrowing e compiles without declaring Exception because the try body only throws
			// IOException, and the precise rethrow limits e to that type.
			throw e;
		}
		finally {
			if (ftp.isConnected()) {
				try {
					ftp.disconnect();
				} catch (IOException f) {
				}
			}
		}
		return ficherosFTP;
	}
	
	public String[] getVersions(String user, String pass) throws IOException, FTPConnectionClosedException {
		String[] versions = {};
		
		try {
			// Inicia conexión
			connect();
			
			// Inicia sesión con el usuario indicado
			if(!ftp.login(user, pass))
			{
				ftp.logout();
			}
			
			ftp.enterLocalPassiveMode();
			
			// Obtiene el listado de ficheros
			FTPFile[] files = ftp.listFiles();
			// Holds the names of every entry in the login directory, directories included; an
			// empty listing gives an empty array.
			versions = new String[files.length];
			
			for(int i = 0; i<files.length; i++)
				versions[i] = files[i].getName();
			
			ftp.logout();
		}
		finally {
			// Disconnect if connected
            if (ftp.isConnected()) {
                try {
                    ftp.disconnect();
                } catch (IOException f) {
                }
            }
		}

		return versions;
	}
	
	/**
	 * Errors are printed, never thrown. Only the first regular file whose name contains fichero is
	 * saved to pathDescarga; if none matches, nothing is written.
	 */
	public void descargarActualizacion(String servidor, String usuario, String password, String fichero, String pathDescarga, Optional<ProgressBar> bar, Optional<Label> labelEstado) {
		boolean binaryTransfer = true;
		try {
			this.connectar(servidor);
			
			if(!ftp.login(usuario, password))
			{
				ftp.logout();
			}
			
			// Modo de transferencia
			if (binaryTransfer)
				ftp.setFileType(FTP.BINARY_FILE_TYPE);

			ftp.enterLocalPassiveMode();	
			
			//ponemos la actualización en el estado correspondiente
			labelEstado.ifPresent(label -> label.setText("Descargando..."));

			//obtenemos listado de ficheros
			FTPFile[] listaFichero = ftp.listFiles();					
			
			//recorremos los ficheros hasta descargar el primero que coincida
	        for (FTPFile ficheroFTP : listaFichero)
				if(ficheroFTP.isFile() && ficheroFTP.getName().contains(fichero))
				{
					//obtenemos el tamanio del fichero
					long tamanioFichero = ficheroFTP.getSize(); //conseguimos ele tamanio del fichero
    				
					//configuramos la barra de progreso
					bar.ifPresent(barraDeProgreso -> { 
							barraDeProgreso.setMaximum( (int)tamanioFichero );	
	    					barraDeProgreso.setMinimum(0);
	    					barraDeProgreso.setSelection(0);
					});
	                
					//leer datos remotos
		            InputStream input = ftp.retrieveFileStream(ficheroFTP.getName());		
		            //guardarlo en local
		            OutputStream output = new FileOutputStream(pathDescarga);
		            
		            //descargamos el archivo y lo guardamos en local
		            byte[] buffer = new byte[1024];
		            int bytes_read =  input.read(buffer);
		            while(bytes_read!=-1){
		            	output.write(buffer,0,bytes_read);
		            	
		            	bar.ifPresent(barraDeProgreso -> {
							// Advances by the buffer length per read, not by bytes_read. Reads of
							// 1024, 1024 and 452 bytes move the bar to 3072 for a 2500-byte file.
							int seleccion = barraDeProgreso.getSelection() + 1024; //queremos que la barra de progreso avance
	    					barraDeProgreso.setSelection(seleccion);
	    				});
		            	
		            	bytes_read = input.read(buffer);
		            }
		            
		            input.close();
			    	output.close();
			    	
			    	// Both streams are closed first. completePendingCommand then reads the
			    	// server's reply that ends the transfer; without it, the next command on the
			    	// control connection would receive that stale reply.
			    	if (!ftp.completePendingCommand()) {
		                ftp.logout();
		                ftp.disconnect();
		                throw new IOException();
		            }
			    	break;
				}
	        
	        ftp.logout();
		} catch (FTPConnectionClosedException e) {
			System.err.println("Conexión cerrada.");
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Disconnect if connected
            if (ftp.isConnected()) {
                try {
                    ftp.disconnect();
                } catch (IOException f) {
                	f.printStackTrace();
            }
        }
     }
	}

	/**
	 * Download the version
	 * @param shell ventana de progreso que se refresca con los datos de descarga
	 * @param data
	 * @throws IOException
	 * @throws FTPConnectionClosedException
	 */
	public void downloadVersion(Shell shell, ConnectionData data) throws IOException, FTPConnectionClosedException {
		boolean binaryTransfer = true;
		String remote = data.getVersion();
		
		try {
			// Inicia conexión
			connect();
			
			// Conecta para realizar la descarga
			if(!ftp.login(data.getUser(), data.getPass()))
				ftp.logout();
			
			// Modo de transferencia
			if (binaryTransfer)
				ftp.setFileType(FTP.BINARY_FILE_TYPE);

			// Modo pasivo
			ftp.enterLocalPassiveMode();	
			
			// Cargar todos los ficheros a descargar
			if(data.getDownloadType() == DOWNLOADS.FULL)
			{
				loadFiles(remote);
			}
			else {
				String[] download_directories = {}; //directorios a descargar
				// Versions named with the prefix Serie32 take the 32-bit directory lists; any
				// other name takes the _64 lists.
				boolean isSerie32 = data.getVersion().startsWith("Serie32");
				
				// A download type other than STANDARD or MANUALS leaves the list empty, so no file
				// is queued.
				switch(data.getDownloadType())
				{
					case DOWNLOADS.STANDARD:
						if(isSerie32)
							download_directories = DOWNLOADS.STANDARD_DIRS;
						else
							download_directories = DOWNLOADS.STANDARD_DIRS_64;
						break;
					case DOWNLOADS.MANUALS:
						if(isSerie32)
							download_directories = DOWNLOADS.MANUALS_DIRS;
						else
							download_directories = DOWNLOADS.MANUALS_DIRS_64;
						break;
				}
				
				for(int i = 0; i < download_directories.length; i++) {
					// Each selected directory is recorded even if it has no files, so it is still
					// created locally.
					directories.add(remote+"/"+download_directories[i]);
					
					if(download_directories[i]=="")
						loadFiles(remote, false);
					else
						loadFiles(remote + "/" + download_directories[i]);					
				}
			}
				
			// Establece los valores iniciales en ConnectionData
			data.setTotalSize(totalSize);
			data.setTotalFiles(files.size());

			// Crea todos los directorios en local
			for (int i = 0; i < directories.size(); i++)
			{
				// mkdirs creates missing parents, so the local tree mirrors the remote paths under
				// the local directory whatever the order of entries.
				new File(data.getLocalDirectory() + "/" + directories.get(i)).mkdirs();
			}
						
			int partialSize = 0;
			
			long start = System.currentTimeMillis();
			
			// Descarga todos los archivos
			for(int i = 0; i < files.size(); i++)
			{
				// Configura ConnectionData para el archivo actual (obtiene tamaño, nombre de fichero, y ruta en local)
				data.setFileSize(filesSize.get(i));
				data.setActualFile(i);
				data.setActualFileName(files.get(i));

				// Crea el fichero local
				OutputStream output = new FileOutputStream(data.getLocalDirectory() + "/" + files.get(i));
				
				// Paths in files carry no leading slash, so one is added here to resolve them from
				// the server root, whatever the current working directory.
				InputStream input = ftp.retrieveFileStream("/" + files.get(i));
				byte[] buffer = new byte[1024];
				
				int partialFileSize = 0;
				int bytes_read;
				long lastTimeUpdate = 0;
				
				// Escribe los bytes
                bytes_read =  input.read(buffer);
                while(bytes_read!=-1)
                {
                	// Comprobar si se ha cancelado la descarga
                	if(data.getCancel())
                	{
                		// On cancel the loop ends without writing the buffer just read, but the
                		// streams are still closed and the pending reply read. Later files in the
                		// list still get an empty local file and a transfer that stops at their
                		// first read.
                		bytes_read = -1;
                		continue;
                	}

                	// Guarda los bytes descargados del fichero actual y de todo el progreso
                	partialFileSize += bytes_read;
                	partialSize += bytes_read;
                	
                	// Escribe en el fichero
                	output.write(buffer,0,bytes_read);
                	
	            	long currentTime = System.currentTimeMillis();
	            	
	            	// Progress fields in data are refreshed at most once per second. Because
	            	// lastTimeUpdate restarts at 0 for each file, the first read of every file
	            	// always updates them.
	            	if(currentTime - lastTimeUpdate > 1000)
	            	{
	            		lastTimeUpdate = currentTime;
	            		
	            		data.setTime(currentTime - start);
	            		data.setPartialFileSize(partialFileSize);
	            		data.setPartialSize(partialSize);
	            	}
	            	
	            	// Actualiza la barra de progreso
	            	shell.getDisplay().syncExec(new Runnable() {
            			@Override
            			public void run() {
            				// Firing SWT.Paint directly runs the shell's paint listeners, which
            				// copy data into the widgets. syncExec holds this thread until the UI
            				// thread has done so, once per buffer read.
            				shell.notifyListeners(SWT.Paint, new org.eclipse.swt.widgets.Event());
            			}
            		});
	            	
	            	bytes_read = input.read(buffer);
                }
                
                input.close();
		    	output.close();
		    	
		    	if (!ftp.completePendingCommand()) {
	                ftp.logout();
	                ftp.disconnect();
	                throw new IOException();
	            }
		    	
            	// Stores the final values for the file, because the once-per-second update may
            	// have skipped the last reads.
            	data.setPartialFileSize(partialFileSize);
            	data.setPartialSize(partialSize);
			}
        	
			// Envía evento de finalizar la descarga
			data.setDownloadFinish(true);
			shell.getDisplay().syncExec(new Runnable() {
    			@Override
    			public void run() {
    				shell.notifyListeners(SWT.Paint, new org.eclipse.swt.widgets.Event());
    			}
    		});
        	
			// Vacía los datos guardados
			totalSize = 0;
			partialSize = 0;
            // The lists are emptied only on this successful path. After an exception they keep
            // their entries, and a later call on this instance appends to them.
            directories.clear();
    		files.clear();
    		filesSize.clear();
        	
		   // Desconecta del servidor
    		ftp.logout();
		} catch (FTPConnectionClosedException e) {
			System.err.println("Conexión cerrada.");
			e.printStackTrace();
			throw e;
		} finally {
			// Disconnect if connected
            if (ftp.isConnected()) {
                try {
                    ftp.disconnect();
                } catch (IOException f) {
                }
            }
		}
	}

	/**
	 * Carga los ficheros del directorio remoto y de sus subdirectorios
	 * @param remote
	 * @throws IOException 
	 */
	private void loadFiles(String remote) throws IOException
	{
		loadFiles(remote, true);
	}

	/**
	 * Carga los ficheros del directorio remoto, y opcionalmente de sus subdirectorios
	 * @param remote
	 * @throws IOException 
	 */
	private void loadFiles(String remote, boolean include_directories) throws IOException
	{
		// Walks the tree depth first. Paths are built by appending to remote, so they keep its
		// form, without a leading slash.
		Vector<String> tempDirectories = new Vector<String>();

		// Vuelve al directorio padre para evitar problemas
		ftp.changeToParentDirectory();
		
		// Carga los ficheros del directorio solicitado
		if (ftp.changeWorkingDirectory("/" + remote)) {
			
		     // Obtiene la lista de archivos y directorios en la ruta actual
			FTPFile[] fileList = ftp.listFiles();
		  
			// Crea la estructura de dirrectorios
			for (int i = 0; i < fileList.length; i++)
			{
				// Guarda los subdirectorios
				if(include_directories && fileList[i].isDirectory())
				{
					// Only subdirectories seen here are descended into. With include_directories
					// false, the call lists the files of this one level only.
					tempDirectories.add(remote + "/" + fileList[i].getName());
					directories.add(remote + "/" + fileList[i].getName());
				}
				else if(fileList[i].isFile())
				{
					// Each size is cast to int both for the total and for filesSize, so the total
					// equals the sum of filesSize.
					totalSize += (int)fileList[i].getSize();
					filesSize.add((int)fileList[i].getSize());
					files.add(remote + "/" + fileList[i].getName());
				}
			}
			
			// Carga los conenidos del subdirectorio
			for(int i = 0; i < tempDirectories.size(); i++)
			{
				loadFiles(tempDirectories.get(i));
			}
		}
		
		// Vuelve al directorio anterior
		ftp.changeToParentDirectory();
	}

	/**
	 * Errors on disconnect are ignored.
	 */
	public void disconnect() {
		try {
			ftp.disconnect();
		} catch (IOException f) {
        }
	}
}
