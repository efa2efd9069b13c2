/*
 * Shows the second window, where the user picks an application version, a download type, a target
 * folder and whether to install afterwards, and stores the choices in the shared ConnectionData.
 * The constructor sorts the version list. open builds a two-column grid on a new Display, wires
 * the listeners and runs the event loop until the shell is disposed. Only the start button writes
 * version, folder, type and the download flag, and only after its checks pass. The install check
 * box writes through on every toggle. Closing the window leaves the download flag false, so main
 * skips the progress window.
 */
package es.altenor.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class DownloadForm {
    
    private static final int SHELL_WIDTH = 250;
    private static final int SHELL_HEIGHT = 210;
    
    private static final String SHELL_TITLE = "Altenor Download Manager";
    private static final String GROUP_TITLE = "Datos de descarga";
    private static final String LBL_TEXT_VERSIONS = "Versión de la aplicación: ";
    private static final String LBL_TEXT_DOWNLOAD_TYPES = "Tipo de descarga: ";
    private static final String BTN_TEXT_FOLDER = "...";
    private static final String CHK_TEXT_INSTALL = "Empezar instalación al finalizar";
    private static final String BTN_TEXT_START_DOWNLOAD = "Comenzar descarga";
    private static final String LBL_TEXT_SELECT_PATH = "Seleccione directorio en el que descargar: ";
    
    private static final String TXT_INITIAL_TEXT = "<Pulse botón>";
    
    private ConnectionData data;
    private List<String> versionList;    
    
    /**
     * Created in open; dispose dereferences them, so dispose must not run before open.
     */
    CCombo cbVersion; 
    CCombo cbDownloadType;
    Text txtFolder;
    Button btDownload;
    Button chkInstall;
    Shell downloadShell;
    
    /**
     * Arrays.asList returns a view backed by the array, so the sort also reorders the caller's
     * versions array. The order is reverse String order, not numeric: "9.1" comes before "10.0"
     * because '9' is greater than '1'.
     */
    public DownloadForm(ConnectionData data, String[] versions){        
        this.data = data;
        versionList = Arrays.asList(versions);
        Collections.sort(versionList, Collections.reverseOrder());
    }
    
    public void open(){

        Display display = new Display();
        Label lblDownloadType;
        Label lblVersion;        
        Label lblPath;
        Button btFolder;        
        
        // Two columns: each label sits left of its control, while the path label, the install
        // check box and the start button span both columns.
        GridLayout gridLayout = new GridLayout(2, false);
        gridLayout.verticalSpacing = 10;
        gridLayout.horizontalSpacing = 5;
        
        GridData labelsLayoutStyle = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
        GridData controlsLayoutStyle = new GridData(SWT.RIGHT, SWT.FILL, true, true, 1, 1);
        GridData checkLayoutStyle = new GridData(SWT.LEFT, SWT.TOP, true, true, 2, 1);
        GridData startLayoutStyle = new GridData(SWT.RIGHT, SWT.TOP, true, true, 2, 1);
        
        controlsLayoutStyle.minimumWidth = 90;
        labelsLayoutStyle.minimumWidth = 120;
        checkLayoutStyle.minimumWidth = 180;
        
        downloadShell = new Shell(display, SWT.TITLE | SWT.CLOSE | SWT.MIN);
        downloadShell.setImage(new Image(null, FTPClientDownload.class.getResourceAsStream("resources/images/icon.png")));
        downloadShell.setSize(SHELL_WIDTH, SHELL_HEIGHT);
        downloadShell.setText(SHELL_TITLE);
        downloadShell.setBackgroundMode(SWT.INHERIT_DEFAULT);
        FillLayout fillLayout = new FillLayout();
        fillLayout.marginHeight=5;
        fillLayout.marginWidth=5;
        fillLayout.spacing=1;
        downloadShell.setLayout(fillLayout);

        Group downloadGroup = new Group(downloadShell, SWT.SHADOW_ETCHED_IN);
        downloadGroup.setText(GROUP_TITLE);
        downloadGroup.setLayout(gridLayout);

        lblVersion = new Label(downloadGroup,SWT.NONE);
        lblVersion.setText(LBL_TEXT_VERSIONS);
        lblVersion.setLayoutData(labelsLayoutStyle);
        cbVersion = new CCombo(downloadGroup, SWT.BORDER);
        cbVersion.setBackground(downloadShell.getDisplay().getSystemColor(SWT.COLOR_WHITE));
        cbVersion.setEditable(false);
        
        for(Iterator<String> it = versionList.iterator(); it.hasNext();){
            String value = it.next();
            cbVersion.add(value);
        }        
        // Selects the first entry, which is the greatest under the sort above. With an empty
        // version list nothing is selected and the text stays empty, so the start button refuses
        // to continue.
        cbVersion.select(0);
        cbVersion.setLayoutData(controlsLayoutStyle);

        lblDownloadType = new Label(downloadGroup,SWT.NONE);
        lblDownloadType.setText(LBL_TEXT_DOWNLOAD_TYPES);
        lblDownloadType.setLayoutData(labelsLayoutStyle);
        cbDownloadType = new CCombo(downloadGroup, SWT.BORDER);
        cbDownloadType.setBackground(downloadShell.getDisplay().getSystemColor(SWT.COLOR_WHITE));
        cbDownloadType.setEditable(false);
        for(int i=0; i<DOWNLOADS.TYPES.length; i++)
            cbDownloadType.add(DOWNLOADS.TYPES[i]);
        // The initial selection comes from data, STANDARD by default. This works because the items
        // are added in DOWNLOADS.TYPES order, so item indices and type constants coincide.
        cbDownloadType.select(data.getDownloadType());
        cbDownloadType.setLayoutData(controlsLayoutStyle);
        
        lblPath = new Label(downloadGroup,SWT.NONE);
        lblPath.setText(LBL_TEXT_SELECT_PATH);
        lblPath.setLayoutData(checkLayoutStyle);
        txtFolder = new Text(downloadGroup,SWT.SINGLE | SWT.BORDER);
        // Disabled so the path can only be set through the folder dialog. The placeholder text
        // then doubles as the marker for "no folder chosen", which the start button tests.
        txtFolder.setEnabled(false);
        txtFolder.setLayoutData(labelsLayoutStyle);
        txtFolder.setText(TXT_INITIAL_TEXT);

        btFolder = new Button(downloadGroup, SWT.PUSH);
        btFolder.setText(BTN_TEXT_FOLDER);
        btFolder.setLayoutData(controlsLayoutStyle);

        chkInstall = new Button(downloadGroup, SWT.CHECK);
        chkInstall.setText(CHK_TEXT_INSTALL);
        chkInstall.setSelection(data.getInstall());
        chkInstall.setLayoutData(checkLayoutStyle);

        btDownload = new Button(downloadGroup, SWT.PUSH);
        btDownload.setText(BTN_TEXT_START_DOWNLOAD);
        btDownload.setLayoutData(startLayoutStyle);

        // pack resizes the shell to the layout's preferred size, which replaces the size set from
        // SHELL_WIDTH and SHELL_HEIGHT.
        downloadShell.pack();        

        chkInstall.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetDefaultSelected(SelectionEvent event) {
            }

            @Override
            public void widgetSelected(SelectionEvent event) {
                // Written on every toggle, unlike the other choices, so the flag keeps its last
                // state even if the window is closed without starting.
                data.setInstall(chkInstall.getSelection());                
            }
        });
        
        btFolder.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetDefaultSelected(SelectionEvent event) {                
            }

            @Override
            public void widgetSelected(SelectionEvent event) {
                DirectoryDialog dlg = new DirectoryDialog(downloadShell);

                dlg.setText("Selecciona el directorio de descarga");
                dlg.setMessage("Selecciona directorio");
                String dir = dlg.open();
                // A cancelled dialog returns null and leaves the previous text, placeholder
                // included, in place.
                if (dir != null)
                    txtFolder.setText(dir);
            }
        });
        
        btDownload.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetDefaultSelected(SelectionEvent event) {
            }

            @Override
            public void widgetSelected(SelectionEvent event) {
                // Checks the folder first, then the version. Each failed check shows a warning and
                // leaves the window open, and the data is written only when both pass.
                if(TXT_INITIAL_TEXT.contentEquals(txtFolder.getText())){
                    MessageBox messageBox = new MessageBox(downloadShell, SWT.ICON_WARNING);
                    messageBox.setMessage("Debe introducir una ruta de descarga");
                    messageBox.open();
                } else if("".equals(cbVersion.getText())){
                    MessageBox messageBox = new MessageBox(downloadShell, SWT.ICON_WARNING);
                    messageBox.setMessage("Debe introducir una versión");
                    messageBox.open();
                } else {
                    data.setLocalDirectory(txtFolder.getText());
                    data.setVersion(cbVersion.getText());                    
                    data.setDownload(true);
                    // The stored index matches the DOWNLOADS constants because of the order the
                    // items were added.
                    data.setDownloadType(cbDownloadType.getSelectionIndex());
                    // Disposing the shell ends the event loop in open.
                    downloadShell.dispose();
                }
            }
        });
        
        downloadShell.open();

        while (!downloadShell.isDisposed()) {
            if(!display.readAndDispatch()) display.sleep();
        }
        dispose();

        display.dispose();
    }
    
    public void dispose() {
        cbVersion.dispose();
        cbDownloadType.dispose();
        txtFolder.dispose();
        chkInstall.dispose();
        btDownload.dispose();
    }
}
