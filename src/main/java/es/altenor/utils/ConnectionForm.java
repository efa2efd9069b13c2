/*
 * Shows a login window and records what the user typed into the shared ConnectionData. open builds
 * the widgets on a new Display, then runs the SWT event loop until the shell is disposed. Pressing
 * the connect button copies user and password into the data, sets its connection flag and disposes
 * the shell, which ends the loop. Closing the window instead leaves the data untouched. Afterwards
 * the widgets and the Display are released, so open blocks until the window goes away.
 */
package es.altenor.utils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ConnectionForm {

    
    private static int WIDTH = 250;
    private static int HEIGHT = 140;
    
    private static String TITLE = "Altenor Download Manager";
    
    private Label lblUser;
    private Text txtUser;
    
    private Label lblPass;
    private Text txtPass;
    
    private Shell connectionShell;
    
    private ConnectionData data;
    
    public ConnectionForm(ConnectionData data){
        this.data = data;
    }
    
    public void open(){

        // Each form creates its own Display and disposes it after its event loop, so forms must be
        // opened one after another on the same thread, never nested.
        Display display = new Display();
        Button btConnect;
        connectionShell = new Shell(display, SWT.TITLE | SWT.CLOSE | SWT.MIN);
        // The relative resource path resolves against the package of FTPClientDownload, so the
        // image is read from es/altenor/utils/resources/images.
        connectionShell.setImage(new Image(null, FTPClientDownload.class.getResourceAsStream("resources/images/icon.png")));
        connectionShell.setSize(WIDTH, HEIGHT);
        connectionShell.setText(TITLE);
        connectionShell.setBackgroundMode(SWT.INHERIT_DEFAULT);
        FillLayout fillLayout = new FillLayout();
        fillLayout.marginHeight=5;
        fillLayout.marginWidth=5;
        fillLayout.spacing=1;
        connectionShell.setLayout(fillLayout);

        Group loginGroup = new Group(connectionShell, SWT.SHADOW_ETCHED_IN);
        loginGroup.setText("Identificación");
        GridLayout gridLayout = new GridLayout();
        // Three columns: the login image spans two rows in the first column, each label and text
        // pair fills the other two columns of its row, and the connect button spans all three.
        gridLayout.numColumns = 3;
        loginGroup.setLayout(gridLayout);
        
        Label lblImg = new Label(loginGroup,SWT.NONE);
        lblImg.setImage(new Image(null, FTPClientDownload.class.getResourceAsStream("resources/images/login.png")));
        GridData gridData = new GridData(GridData.CENTER, GridData.CENTER, true, false);
        gridData.verticalSpan = 2;
        lblImg.setLayoutData(gridData);
        
        lblUser = new Label(loginGroup,SWT.NONE);
        lblUser.setText("Usuario: ");
        txtUser = new Text(loginGroup, SWT.SINGLE | SWT.BORDER);
                
        lblPass = new Label(loginGroup,SWT.NONE);
        lblPass.setText("Contraseña: ");
        txtPass = new Text(loginGroup, SWT.SINGLE | SWT.BORDER);
        txtPass.setEchoChar('*');
        
        btConnect = new Button(loginGroup, SWT.PUSH);
        btConnect.setText("Conectar");
        gridData = new GridData(GridData.CENTER, GridData.CENTER, false, false);
        gridData.horizontalSpan = 3;
        btConnect.setLayoutData(gridData);

        // Prefill the login fields when the system property is set
        if(System.getProperty("passyahnoovi") != null && System.getProperty("passyahnoovi").contentEquals("true")) {
        	txtUser.setText("00000000");
        	txtPass.setText("PASSWORD_PLACEHOLDER");
        }
        
        btConnect.addSelectionListener(new SelectionListener() {
            
            @Override
            public void widgetDefaultSelected(SelectionEvent event) {                
            }

            @Override
            public void widgetSelected(SelectionEvent selectionEvent) {
                data.setUser(txtUser.getText());
                data.setPass(txtPass.getText());
                data.setConnection(true);                
                // Disposing the shell is what makes the loop in open exit and return control to
                // the caller.
                connectionShell.dispose();
            }
        });

        connectionShell.open();

        while (!connectionShell.isDisposed()) {
            if(!display.readAndDispatch()) display.sleep();
        }
        // Runs after the shell is gone and releases the field widgets before the Display itself is
        // disposed.
        dispose();

        display.dispose();
    }
    
    public void dispose() {
        lblUser.dispose();
        txtUser.dispose();
        
        lblPass.dispose();
        txtPass.dispose();
    }
}
