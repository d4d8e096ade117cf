/*
 * A dialog for browsing the device's folders and picking one. It opens in the public music
 * directory, or the nearest existing folder above it. openDirectory rebuilds the shared entries
 * list and the ListView for the current folder, and onItemClick reads that same list to go up or
 * down. The storage button can switch to another storage root. Select saves the current folder's
 * absolute path in shared preferences under prefKey, hands it to the listener, then closes.
 * onCreate must run before openDirectory, because it looks up pathView and listView.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Path changer dialog
 */
public class DirectoryPickerDialog extends Dialog implements AdapterView.OnItemClickListener {
	
	private Context context;
	PathListener listener;
	private ListView listView;
	/**
	 * Names shown in the list, in the same order as the rows, so a clicked position indexes
	 * straight into it; when present, ".." is always at index 0.
	 */
	private List<String> entries = new ArrayList<String>();
	/** The currently shown directory */
	private File currentDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
	/**
	 * Preference key under which Select stores the chosen absolute path.
	 */
	private String prefKey;
	private SharedPreferences prefs;
	private TextView pathView;
	private TextView hintView;
	/**
	 * Dialog theme; populateList compares it with BlackTheme to choose white folder icons.
	 */
	private int theme;

	/**
	 * Interface definition for a callback to be invoked when a path has been selected.
	 */
	public static interface PathListener {
		/**
		 * Method called when a file path has been selected
		 * @param path the absolute path of the selected file 
		 */
		public void onPathSelected(String path);
	}
	
	public DirectoryPickerDialog(Context context, String prefKey, PathListener listener, int theme) {
		super(context, theme);
		this.context = context;
		this.listener = listener;
		this.prefKey = prefKey;
		this.theme = theme;
		this.prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
		
		// Walks up the parents until an existing directory is found, so a missing Music folder
		// falls back to its storage root.
		while (!currentDir.exists() || !currentDir.isDirectory())
			currentDir = currentDir.getParentFile();
	}
	
	/**
	 * Makes dirFile current and rebuilds entries from scratch. ".." comes first, then subdirectory
	 * names sorted ignoring case; plain files are never listed. Needs pathView and listView, which
	 * onCreate sets.
	 */
	private void openDirectory(File dirFile) {
		currentDir = dirFile;
		pathView.setText(currentDir.getAbsolutePath());
		entries.clear();
		// ".." is only offered when a parent exists and can be listed with at least one entry, so
		// the filesystem root, or an unreadable parent, shows no way up.
		if (dirFile.getParentFile() != null && dirFile.getParentFile().listFiles() != null && dirFile.getParentFile().listFiles().length > 0) {
			entries.add("..");
		}
		// listFiles gives null for an unreadable directory, leaving only ".." (if any) in the
		// list.
		if (dirFile.listFiles() != null && dirFile.listFiles().length > 0) {
			File[] files = dirFile.listFiles();
			// Case-insensitive name order: "b", "A", "c" becomes "A", "b", "c".
			Arrays.sort(files, new Comparator() {
				public int compareNames(File o1, File o2) {
					return o1.getName().compareToIgnoreCase(o2.getName());
				}
			
				@Override
				public int compare(Object lhs, Object rhs) {
					return compareNames((File) lhs, (File) rhs);
				}
			});
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					String name = files[i].getName();
					// Hidden folders (leading dot) and the two named system or backup folders are
					// skipped.
					if (name.startsWith(".") ||
							name.equalsIgnoreCase("lost.dir") || name.equalsIgnoreCase("BackupPlus"))
						continue;
					entries.add(name);
				}
			}
		}
		// Passes the same list instance that onItemClick indexes, keeping positions aligned.
		populateList(entries);
	}
	
	/**
	 * Populates the ListView with a list of folders
	 */
	
	public void populateList(List<String> paths) {
		// Binds each name to R.id.text in list_item; getView only changes the icon, and only under
		// BlackTheme.
		ArrayAdapter adapter = new ArrayAdapter(context, R.layout.list_item, R.id.text, paths) {
			@Override
	        public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				//set dark theme icons
				if (theme == R.style.BlackTheme) {
					ImageView iconView = (ImageView)view.findViewById(R.id.image);
					iconView.setImageResource(R.drawable.ic_folder_white_24dp);
				}
				return view;
			}
		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		if (!AndroidVersion.showsDialogTitle()) requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.directory_chooser);
		hintView = (TextView) findViewById(R.id.hint);
		setTitle(context.getString(R.string.select_folder));
		pathView = (TextView) findViewById(R.id.path);
		listView = (ListView) findViewById(R.id.list);
		final Context context = getContext();

		// Create button listeners
        Button select = (Button) findViewById(R.id.select);
        if (select != null)
        select.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // commit writes the preference synchronously before the listener hears the path.
                String curDir = currentDir.getAbsolutePath();
                prefs.edit().putString(prefKey, curDir).commit();
				if (listener != null)
					listener.onPathSelected(curDir);
				dismiss();
            }
        });

        Button cancel = (Button) findViewById(R.id.cancel);
        if (cancel != null)
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
        
        final Button storage = (Button) findViewById(R.id.storage);
        if (storage != null)
        storage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
				try {
					// With no roots or only one root there is nothing to choose, so no chooser is
					// shown; any exception leaves the current folder open.
					final String volumes[] = StorageUtils.getStorageRoots(context);
					if (volumes == null || volumes.length <= 1) return;
	                AlertDialog.Builder listBuilder = new AlertDialog.Builder(context);
	                listBuilder.setTitle(R.string.storage)
		                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		                    @Override
		                    public void onClick(DialogInterface dialog, int which) {
		                        dialog.dismiss();
		                    }
						})                
		    			.setItems(volumes, new DialogInterface.OnClickListener() {
		    				@Override
		    				public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// which is the index into volumes, matching the order of the items
								// shown.
								File storageVolume = new File(volumes[which]);
			                    if (storageVolume.exists() && storageVolume.isDirectory() && storageVolume.canRead()) {
			                    	//open directory
									openDirectory(storageVolume);
			                    }
		    				}
		    			});
	                listBuilder.create().show();
				} catch (Exception e) {
					// storage volumes could not be listed; keep the current directory
				}
            }
        });
        
		if (AndroidVersion.showsDialogTitle()) {
			hintView.setVisibility(View.GONE);
		}

		// First listing of the start folder; needs the views found above.
		openDirectory(currentDir);
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int which, long id) {
		// Position 0 means "go up" only when openDirectory actually put ".." there. Without it,
		// row 0 is a real folder and goes to the else branch, which joins the name onto the
		// current path with "/". Folders that vanished or cannot be read are ignored, and the list
		// stays as it is.
		if (which == 0 && "..".equals(entries.get(which)) && currentDir.getParentFile() != null) {
			openDirectory(currentDir.getParentFile());
		} else {
            File selectedDir = new File(currentDir.getAbsolutePath() +  "/" + entries.get(which));
            if (selectedDir.exists() && selectedDir.isDirectory() && selectedDir.canRead()) {
            	//open directory
				openDirectory(selectedDir);
            }
        }
	}
}
