/*
 * Debug screen with buttons to send, save and delete log files, and to force a crash. Log files
 * are gzip archives in DebugHelper.logFilesDirectory(). The send and delete dialogs list the
 * ".log.gz" files found there, newest first, through createLogfilesAdapter. Saving writes a new
 * archive through DebugHelper.logToFile. The crash button throws from a click handler, so the
 * exception reaches the default uncaught-exception handler, including one installed by
 * DebugHelper.
 */
package de.ralsabex.tourenframework.app.helpers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import de.talmelix.fahrradguide.bayern.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;

public class DebugActivity extends ActionBarActivity {
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.z_debug_activity);
        
        this.findViewById(R.id.butDebugExportLog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSendDialog();
            }
        });
        
        this.findViewById(R.id.butDebugCrash).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing catches this, so it propagates out of the UI thread's event loop.
                throw new RuntimeException("Dieser Fehler wurde zu Debugging-Zwecken generiert.");
            }
        });
        
        this.findViewById(R.id.butDebugSaveLogNow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File f = exportLogNow();
                // A null return means writing the log failed, and in that case no toast is shown.
                if (f != null)
                    Toast.makeText(DebugActivity.this, "Die Logdatei '"+f.getName()+"' wurde gespeichert.", Toast.LENGTH_LONG).show();
            }
        });
        
        this.findViewById(R.id.butDebugDeleteLog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog();
            }
        });
        
        this.findViewById(R.id.butDebugDeleteAllLogs).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutUtils.askYesNo(DebugActivity.this, "Wirklich ALLE Logdateien aller Apps dieses Anbieters löschen?", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Runs only after a "yes" answer, and removes every entry in the shared
						// log directory, not only .log.gz files.
						for (File file : DebugHelper.logFilesDirectory().listFiles())
							file.delete();
					}
				});
            }
        });
        
    }
    
    private File exportLogNow() {
        // FileHelper.listAllFiles runs before the logcat dump is taken, so anything it logs is
        // included in the dump.
        FileHelper.listAllFiles(this);
        return DebugHelper.logToFile();
    }
    
    private void showSendDialog() {
    	AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
        builderSingle.setIcon(R.drawable.ic_launcher);
        builderSingle.setTitle("Logdatei versenden");
        // The dialog's item index maps directly to the adapter position, which is how the chosen
        // file is found below.
        final ArrayAdapter<File> arrayAdapter = createLogfilesAdapter();
        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FileHelper.exportFile(DebugActivity.this, 
                                      arrayAdapter.getItem(which), 
                                      "Die Log-Datei wurde exportiert", 
                                      "Hier ist die Log-Datei der App " + getApplication().getPackageName(), 
                                      "Log-Datei versenden");
                 
                // The list dialog is dismissed explicitly after the export is started.
                dialog.dismiss();
            }
        });
        builderSingle.show();
    }
    
    private void showDeleteDialog() {
    	AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
        builderSingle.setIcon(R.drawable.ic_launcher);
        builderSingle.setTitle("Logdatei löschen");
        final ArrayAdapter<File> arrayAdapter = createLogfilesAdapter();
        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int which) {
                final File file = arrayAdapter.getItem(which);
                // The selection dialog closes right away, and the file is deleted only when the
                // second, yes/no dialog is confirmed.
                LayoutUtils.askYesNo(DebugActivity.this, "Wirklich die Logdatei " + file.getName() + " löschen?", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// If immediate deletion fails, deleteOnExit schedules another attempt for
						// when the VM terminates normally.
						if (!file.delete())
		                    file.deleteOnExit();
					}
				});
                dialog.dismiss();
            }
        });
        builderSingle.show();
    }
    
    private ArrayAdapter<File> createLogfilesAdapter() {
        // Overrides getView to show only the file name instead of File.toString(). The cast relies
        // on the single-choice row layout being a TextView.
        final ArrayAdapter<File> arrayAdapter = new ArrayAdapter<File>(this, android.R.layout.select_dialog_singlechoice) {
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView ret = (TextView) super.getView(position, convertView, parent);
                File f = getItem(position);
                ret.setText(f.getName());
                return ret;
            }
        };
        
        // Keeps only gzip log archives, i.e. the ".log.gz" names written by DebugHelper.logToFile.
        File[] list = DebugHelper.logFilesDirectory().listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.endsWith(".log.gz");
            }
        });
        
        // Sorts newest first by comparing rhs to lhs; e.g. files modified at 200 and 100 are
        // ordered 200, then 100.
        Arrays.sort(list, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                return Long.compare(rhs.lastModified(), lhs.lastModified());
            }
        });
            
        arrayAdapter.addAll(list);
        return arrayAdapter;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so this screen adds no option items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
