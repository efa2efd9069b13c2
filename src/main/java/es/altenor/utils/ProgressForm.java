/*
 * Shows an SWT progress window while a background thread runs FTPManager.downloadVersion on the
 * shared ConnectionData. The download thread writes progress counters into that object and fires
 * Paint on the shell through syncExec, and paintControl reads them back into the bars and labels
 * on the UI thread. Cancellation goes the other way: the cancel button and a confirmed close set
 * the cancel flag that the download loop polls. When the download returns, the worker either
 * launches the installer or shows a completion message, and in either case exits the process.
 * open() blocks in the SWT event loop until the shell is disposed.
 */
package es.altenor.utils;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

/**
 * Progress Dialog for download
 */
public class ProgressForm {

	/**
	 * Pixel sizes for widgets placed with absolute bounds inside the group, which has no layout of
	 * its own; for example PB_WIDTH works out to 280 - 10 = 270.
	 */
	private static final int SHELL_WIDTH = 450;
	private static final int SHELL_HEIGHT = 280;
	private static final int LBL_WIDTH = 280;
	private static final int LBL_TIME_WIDTH = 50;
	private static final int LBL_TIME_TEXT_WIDTH = 200;
	private static final int LBL_HEIGHT = 15;
	private static final int PB_WIDTH = LBL_WIDTH - 10;
	private static final int PB_HEIGHT = LBL_HEIGHT;
	private static final int COMPONENT_X = 150;
	
	private static final String SHELL_TITLE = "Vendor Download Manager";

	private static final String GROUP_TITLE = "Progreso de descarga";

	private static final String BTN_TEXT_CANCEL = "Cancelar descarga";

	private static final String LBL_TEXT_PB_INIT = "Descargando...";
	private static final String LBL_TEXT_PB_FINISH = "Descarga completada";
	private static final String LBL_TEXT_PB_CANCEL = "Descarga cancelada";
	private static final String LBL_TEXT_PB_TOTAL = "Descargando aplicación";
	
	private static final String LBL_TEXT_TIME = "Tiempo transcurrido:";

	private static final String LBL_TEXT_TIME_ESTIMATED = "Tiempo restante estimado:";

	private static final String MSG_BOX_DOWNLOAD_FINISH = "Descarga completada con éxito";
	
	/**
	 * Appended to the local directory and version to build the installer path, for example local
	 * directory "C:/d" and version "V1" give "C:/d/V1/instalar/instalar.exe".
	 */
	private static final String INSTALL_LOCAL_PATH = "/instalar/instalar.exe";

	/** Componentes */
	private Label progressLabel;
	/**
	 * The unsuffixed label and bar show progress over the whole download, and the File ones show
	 * progress within the current file.
	 */
	private Label progressLabelFile;

	private ProgressBar progressBar;
	private ProgressBar progressBarFile;
	
	private Label timeLabel;
	private Label timeLeftLabel;
	private Label timeTextLabel;
	private Label timeEstimatedTextLabel;

	private Button btCancel;

	/** Manejador FTP */
	private FTPManager ftpManager;
	
	/** Información de la descarga */
	private ConnectionData data;
	
	/** Ventana de progreso */
	private Shell progressShell;
	
	/**
	 * Initializes the progress form class
	 * @param ftpManager
	 * @param data
	 */
	public ProgressForm(FTPManager ftpManager, ConnectionData data) {
		// The same ConnectionData instance is handed to downloadVersion, so it is the only channel
		// between the UI thread and the download thread.
		this.ftpManager = ftpManager;
		this.data = data;
	}

	/**
	 * Opens the progress form and executes the download
	 */
	public void open() {
		// Creating the Display here makes the calling thread the UI thread, so every widget access
		// must run on it; this is why the worker goes through syncExec.
		Display display = new Display();

		// The thread is built before progressShell exists, but its run method reads progressShell
		// only once started, and by then the shell field has been assigned.
		Thread ftpDownloadThread = FTPDownloadThread();
		
		GridLayout gridLayout = new GridLayout(3, false);
		gridLayout.verticalSpacing = 10;
		gridLayout.horizontalSpacing = 5;
		
		// Without SWT.RESIZE the window keeps its fixed size, which the absolute bounds below
		// depend on.
		progressShell = new Shell(display, (SWT.CLOSE | SWT.TITLE | 
				  SWT.MIN )); //creamos la ventana
		progressShell.setImage(new Image(null, FTPClientDownload.class.getResourceAsStream("resources/images/icon.png")));
		progressShell.setSize(SHELL_WIDTH, SHELL_HEIGHT);
		progressShell.setText(SHELL_TITLE);
		progressShell.setBackgroundMode(SWT.INHERIT_DEFAULT);

		FillLayout fillLayout = new FillLayout();
		fillLayout.marginHeight = 5;
		fillLayout.marginWidth = 5;
		fillLayout.spacing = 1;

		progressShell.setLayout(fillLayout);

		Group progressGroup = new Group(progressShell, SWT.SHADOW_ETCHED_IN);
		progressGroup.setText(GROUP_TITLE);
		
		Label imgLabel = new Label(progressGroup, SWT.NONE);
		Image img = new Image(null, FTPClientDownload.class.getResourceAsStream("resources/images/download.png"));
		imgLabel.setImage(img);
		imgLabel.setBounds(20, 40, img.getBounds().width, img.getBounds().width); 

		/** Componentes **/
		progressLabel = new Label(progressGroup, SWT.NONE);
		progressLabel.setText(LBL_TEXT_PB_INIT);
		progressLabel.setBounds(COMPONENT_X, 30, LBL_WIDTH, LBL_HEIGHT);
		
		progressLabelFile = new Label(progressGroup, SWT.NONE);
		progressLabelFile.setText(LBL_TEXT_PB_INIT);
		progressLabelFile.setBounds(COMPONENT_X, 60, LBL_WIDTH, LBL_HEIGHT);
		
		progressBar = new ProgressBar(progressGroup, SWT.SMOOTH);
		progressBar.setBounds(COMPONENT_X, 90, PB_WIDTH, PB_HEIGHT);
		
		progressBarFile = new ProgressBar(progressGroup, SWT.SMOOTH);
		progressBarFile.setBounds(COMPONENT_X, 120, PB_WIDTH, PB_HEIGHT);

		timeTextLabel = new Label(progressGroup, SWT.RIGHT);
		timeTextLabel.setText(LBL_TEXT_TIME);
		timeTextLabel.setBounds(COMPONENT_X, 150, LBL_TIME_TEXT_WIDTH, LBL_HEIGHT);
		timeTextLabel.setForeground(display.getSystemColor(SWT.COLOR_BLUE));

		timeLabel = new Label(progressGroup, SWT.NONE);
		timeLabel.setText(LBL_TEXT_PB_INIT);
		// The value label starts at 150 + 200 + 25 = 375, just to the right of its right-aligned
		// caption.
		timeLabel.setBounds(COMPONENT_X + LBL_TIME_TEXT_WIDTH + 25, 150, LBL_TIME_WIDTH, LBL_HEIGHT);
		timeLabel.setForeground(display.getSystemColor(SWT.COLOR_BLUE));

		timeEstimatedTextLabel = new Label(progressGroup, SWT.RIGHT);
		timeEstimatedTextLabel.setText(LBL_TEXT_TIME_ESTIMATED);
		timeEstimatedTextLabel.setBounds(COMPONENT_X, 180, LBL_TIME_TEXT_WIDTH, LBL_HEIGHT);
		timeEstimatedTextLabel.setForeground(display.getSystemColor(SWT.COLOR_BLUE));

		timeLeftLabel = new Label(progressGroup, SWT.NONE);
		timeLeftLabel.setText(LBL_TEXT_PB_INIT);
		timeLeftLabel.setBounds(COMPONENT_X + LBL_TIME_TEXT_WIDTH + 25, 180, LBL_TIME_WIDTH, LBL_HEIGHT);
		timeLeftLabel.setForeground(display.getSystemColor(SWT.COLOR_BLUE));

		btCancel = new Button(progressGroup, SWT.PUSH);
		btCancel.setText(BTN_TEXT_CANCEL);
		btCancel.setBounds(305, 210, 115, 22);
		
		// Pressing cancel sets the flag that makes the download loop stop reading, then shows a
		// warning and ends the process once it is dismissed.
		btCancel.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent event) {
            	data.setCancel(true);
            	
            	/** Muestra mensaje y cierra la aplicación */
            	MessageBox messageBox = new MessageBox (new Shell(), SWT.ICON_WARNING);
            	messageBox.setMessage("Descarga cancelada.");
        	    messageBox.open();
            	
            	System.exit(-1);
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent event) {} });
		
		/** Métodos para actualizar y validar ventana **/
		progressShell.addPaintListener(new PaintListener() {
			
			@Override
			public void paintControl(PaintEvent e) {
				// This is the refresh path: the download thread fires Paint events through
				// syncExec after each buffer read and again when it finishes.
				ProgressForm.this.paintControl(e);
			}
		});
		
		// The Close listener can veto the close by clearing event.doit in confirmClose.
		progressShell.addListener(SWT.Close, new Listener() {
	        @Override
	        public void handleEvent(org.eclipse.swt.widgets.Event event) {
	        	confirmClose(event);
	        }
		});
		
		/** Ejecución de descarga en segundo plano */
		ftpDownloadThread.start();
		
		/** Muestra la ventana de progreso **/
		progressShell.open();
        // Standard SWT event loop; it ends when the shell is disposed, for example after a
        // confirmed close.
        while (!progressShell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        
        /** Libera recursos */
		dispose();
        display.dispose();
	}

	/** Función para descargar la versión de forma asíncrona */
	private Thread FTPDownloadThread() {
		return new Thread("FTPDownloadThread") {
			public void run() {
				// On either exception the message box runs through syncExec, which waits for the
				// runnable, and the runnable exits the process, so the code after the catches only
				// runs once downloadVersion has returned.
				try {
					ftpManager.downloadVersion(progressShell, data);
				} catch (FTPConnectionClosedException e) {
					progressShell.getDisplay().syncExec(new Runnable() {
						@Override
						public void run() {
							MessageBox messageBox = new MessageBox(new Shell(), SWT.ICON_ERROR);
							messageBox.setMessage("Error al conectar con el servidor");
							messageBox.open();

							// Finaliza el programa
							System.exit(-1);
						}
					});
				} catch (IOException e) {
					progressShell.getDisplay().syncExec(new Runnable() {
						@Override
						public void run() {
							MessageBox messageBox = new MessageBox(new Shell(), SWT.ICON_ERROR);
							messageBox.setMessage("Error al conectar. Servidor no encontrado.");
							messageBox.open();

							// Finaliza el programa
							System.exit(-1);
						}
					});

				}

				/** Si no se ha cancelado y se debe instalar, lanza el instalador; si no, informa y finaliza */
				if (!data.getCancel() && data.getInstall()) {
					// Ejecuta el instalador
					try {
						// Passing a one-element array runs the whole path as the program, with no
						// shell parsing of spaces; the process then exits without waiting for the
						// installer.
						Runtime.getRuntime().exec(new String[] { data.getLocalDirectory() + "/" + data.getVersion() + INSTALL_LOCAL_PATH });
						
						// Finaliza el programa
						System.exit(0);
					} catch (IOException e) {
						progressShell.getDisplay().syncExec(new Runnable() {
							@Override
							public void run() {
								MessageBox messageBox = new MessageBox(new Shell(), SWT.ICON_ERROR);
								messageBox.setMessage("Error lanzando el instalador.");
								messageBox.open();

								// Finaliza el programa
								System.exit(-1);
							}
						});
					}
				} else {
					// Reached when the download was cancelled or no install was requested; the
					// message is shown on the UI thread before exiting with status 0.
					progressShell.getDisplay().syncExec(new Runnable() {
						@Override
						public void run() {
							MessageBox messageBox = new MessageBox(new Shell(), SWT.ICON_INFORMATION);
							messageBox.setMessage(MSG_BOX_DOWNLOAD_FINISH);
							messageBox.open();

							// Finaliza el programa
							System.exit(0);
						}
					});
				}
			}
		};
	}
	
	/** Actualiza las barras de progreso y labels de información **/
	private void paintControl(PaintEvent e) {
		// Runs on the UI thread. actualFile is the zero-based index set by downloadVersion, so
		// with 10 files the first file shows "Descargando aplicación (0/10)".
		progressLabel.setText(LBL_TEXT_PB_TOTAL + " (" + data.getActualFile() + "/" + data.getTotalFiles() + ")");
		// Maximum and selection come from the int totals that downloadVersion stores in data.
		progressBar.setMaximum(data.getTotalSize());
		progressBar.setSelection(data.getPartialSize());
		progressLabelFile.setText("Fichero: " + data.getActualFileName());
		progressBarFile.setMaximum(data.getFileSize());
		progressBarFile.setSelection(data.getPartialFileSize());
		
		/** Formatea los tiempos transcurridos */
		DateFormat df = new SimpleDateFormat("HH:mm:ss");
		// Formatting a millisecond duration as a GMT date shows it as elapsed time, for example
		// 3,725,000 ms becomes 01:02:05; because HH is the hour of day, durations of 24 hours or
		// more wrap around.
		df.setTimeZone(TimeZone.getTimeZone("GMT+0"));

		timeLabel.setText(df.format(new Date(data.getTime())));
		timeLeftLabel.setText(df.format(new Date(data.getEstimatedTime())));
		
		/** Verifica cancelación o finalización */
		if(data.getCancel())
		{
			/** Establece mensaje de cancelado en los labels */
			progressLabel.setText(LBL_TEXT_PB_CANCEL);
			// Cancellation takes precedence over completion, so the cancel text wins even if the
			// finish flag is also set.
			progressLabelFile.setText(LBL_TEXT_PB_CANCEL);
			
			/** Deshabilita el botón de cancelar */
			btCancel.setEnabled(false);
		}
		else if(data.getDownloadFinish())
		{
			// On completion the remaining time is forced to 00:00:00, whatever estimate data still
			// holds.
			timeLeftLabel.setText(df.format(new Date(0)));
			
			/** Establece mensaje de completado en los labels */
			progressLabel.setText(LBL_TEXT_PB_FINISH);
			progressLabelFile.setText(LBL_TEXT_PB_FINISH);
			
			/** Deshabilita el botón de cancelar */
			btCancel.setEnabled(false);
		}
	}
	
	/** Valida la petición de cerrar la ventana **/
	private void confirmClose(org.eclipse.swt.widgets.Event event) {
		// The user is asked only while a download is active; once it has finished or been
		// cancelled, the close goes ahead without a prompt.
		if (!data.getDownloadFinish() && !data.getCancel()) {
			int style = SWT.APPLICATION_MODAL | SWT.ICON_WARNING | SWT.YES | SWT.NO;
			
			MessageBox messageBox = new MessageBox(progressShell, style);
	        messageBox.setText("Cerrar");
	        messageBox.setMessage("¿Desea cerrar la aplicación? La descarga está activa.");
	        
	        // Cierra en caso de pulsar SI
	        event.doit = (messageBox.open() == SWT.YES);
	        
	        // A confirmed close also sets the cancel flag, so the download loop stops reading at
	        // its next check.
	        if(event.doit)
	        	data.setCancel(true);
		}
	}
	
	/** Libera los elementos */
	private void dispose()
	{
		btCancel.dispose();
		progressLabel.dispose();
		progressLabelFile.dispose();
		progressBar.dispose();
		progressBarFile.dispose();
		timeLabel.dispose();
		timeLeftLabel.dispose();
		timeTextLabel.dispose();
		timeEstimatedTextLabel.dispose();
	}
}
