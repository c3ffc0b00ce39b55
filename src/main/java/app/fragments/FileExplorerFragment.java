/*
 * Lets the user browse external storage one directory at a time and pick an audio file to edit.
 * openDirectory records the directory and starts a FilesLoader, which lists it on a background
 * thread. The loader keeps non-hidden subdirectories and files whose extension is in a fixed audio
 * list, then hands the result to FileAdapter on the UI thread. The adapter shows a ".." header row
 * followed by one row per entry. Tapping the header or a directory calls openDirectory again,
 * while tapping a file opens PreWorkFragment with its path. onPause cancels the running load and
 * onResume reruns it for currentDirectory.
 */
package app.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.crashlytics.android.Crashlytics;
import com.eltano.audiodankifier.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FileExplorerFragment extends Fragment {

    /**
     * The inflated root view itself is cast to this field, so the fragment_file_explorer layout's
     * root must be a RecyclerView or onCreateView fails.
     */
    private RecyclerView fileList;
    private FileAdapter fileAdapter;
    /**
     * Directory whose listing is shown or being loaded; only openDirectory assigns it, and the
     * header row and onResume read it.
     */
    private File currentDirectory;
    /**
     * Most recent loader; openDirectory checks its status to decide whether a new load may start,
     * and onPause and onResume cancel and replace it. It is null only until the first
     * openDirectory call in onCreateView, which onResume relies on having run.
     */
    private FilesLoader filesLoader;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Crashlytics.log(Log.DEBUG, "FileExplorerFragment", "onCreateView()");

        // Layout
        View view = inflater.inflate(R.layout.fragment_file_explorer, container, false);

        // RecyclerView contents
        fileList = (RecyclerView) view;
        // Item changes never resize the RecyclerView itself, which lets it skip relayout of its
        // own bounds when rows are rebound after setFiles.
        fileList.setHasFixedSize(true);

        // LayoutManager
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        fileList.setLayoutManager(layoutManager);

        // Adapter
        fileAdapter = new FileAdapter();
        fileList.setAdapter(fileAdapter);

        // Dividers
        DividerItemDecoration fileListVerticalDivider =
                new DividerItemDecoration(getContext(),
                        DividerItemDecoration.VERTICAL);
        fileListVerticalDivider.setDrawable(getActivity().getResources().getDrawable(R.drawable.line_divider));
        fileList.addItemDecoration(fileListVerticalDivider);

        // Item animator
        ((SimpleItemAnimator) fileList.getItemAnimator()).setSupportsChangeAnimations(false);

        // Let's get started!
        openDirectory(Environment.getExternalStorageDirectory());

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        Crashlytics.log(Log.DEBUG, "SongPickerFragment", "onPause()");

        // Stop started background asyncTask
        filesLoader.cancel(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A listing cut short by onPause is loaded again, so the list matches currentDirectory.
        if (filesLoader.isCancelled()) {
            filesLoader = new FilesLoader();
            filesLoader.execute(currentDirectory);
        }
    }

    /**
     * Change content displayed on {@link #fileList} to contents of {@param directory}
     *
     * @param directory to list
     */
    public void openDirectory(File directory) {
        // A new load starts only when none exists yet or the previous one has finished. A tap made
        // while a listing is still pending or running is dropped and currentDirectory keeps its
        // old value, so it names the directory of the latest accepted load.
        if (filesLoader == null || filesLoader.getStatus() == AsyncTask.Status.FINISHED) {
            this.currentDirectory = directory;
            filesLoader = new FilesLoader();
            filesLoader.execute(currentDirectory);
        }
    }

    /**
     * {@link RecyclerView.Adapter} implementation for directories and audio files
     */
    private class FileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Entries of the current directory as delivered by FilesLoader; null until the first load
         * completes, when only the header row exists.
         */
        private List<File> files;

        @Override
        public int getItemCount() {
            // One extra row for the ".." header at position 0: with 3 files the list has 4 rows,
            // and row 2 shows files.get(1).
            return files != null ? files.size() + 1 : 1;
        }

        /**
         * View types are 0 for the header, 2 for a directory and 1 for anything else; positions
         * are shifted by one to skip the header. The type decides which holder onCreateViewHolder
         * builds and how onBindViewHolder casts it.
         */
        @Override
        public int getItemViewType(int position) {
            // Header
            if (position == 0)
                return 0;

            // File position
            File file = files.get(position - 1);
            if (file.isDirectory())
                return 2; // Directory

            return 1; // Audio file
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Cast and bind each view
            switch (holder.getItemViewType()) {
                // The cast matches the holder built for the same type in onCreateViewHolder; the
                // header, type 0, gets its fixed content in its constructor, so nothing is bound
                // for it.
                case 1:
                    ((FileHolder) holder).bind(files.get(position - 1));
                    break;
                case 2:
                    ((DirectoryHolder) holder).bind(files.get(position - 1)); // minus one cuz 0 - item count is header
                    break;
                default:
                    // do nothing with header
            }
        }

        /**
         * Every type inflates the same item_file row layout and only the holder differs: header
         * and file holders hide the icon, while directory rows keep it.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // View
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_file, parent, false);

            // ViewHolder
            RecyclerView.ViewHolder viewHolder;

            // Depending on viewType, bind to specific ViewHolder and return it
            switch (viewType) {
                case 0:
                    viewHolder = new HeaderHolder(view);
                    break;
                case 2:
                    viewHolder = new DirectoryHolder(view);
                    break;
                default:
                    viewHolder = new FileHolder(view);
                    break;
            }

            return viewHolder;
        }

        /**
         * notifyDataSetChanged makes every visible row rebind, since the list is swapped wholesale
         * rather than updated item by item.
         */
        public void setFiles(List<File> files) {
            this.files = files;
            notifyDataSetChanged();
        }

        private class HeaderHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private TextView nameView;
            private ImageView iconView;

            public HeaderHolder(View itemView) {
                super(itemView);
                nameView = itemView.findViewById(R.id.text);
                iconView = itemView.findViewById(R.id.icon);
                // The header text is fixed at "..", so the same holder serves whichever directory
                // is open.
                nameView.setText("..");
                iconView.setVisibility(View.GONE);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                Crashlytics.log(Log.DEBUG, "FileExplorerFragment", "HeaderHolder.onClick()");
                // getParentFile returns null at the file-system root, where the tap does nothing;
                // otherwise the parent goes through the same openDirectory gate as any directory
                // tap.
                File parentDir = currentDirectory.getParentFile();
                if (parentDir != null)
                    openDirectory(parentDir);
            }
        }

        /**
         * {@link RecyclerView.ViewHolder} for each file, that is not a directory.
         */
        private class FileHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            private TextView nameView;
            private ImageView iconView;

            /**
             * File currently bound to this row; holders are recycled, and onClick reads this field
             * at click time, so a reused row opens the file it currently shows.
             */
            private File file;

            public FileHolder(View itemView) {
                super(itemView);
                nameView = itemView.findViewById(R.id.text);
                iconView = itemView.findViewById(R.id.icon);
                iconView.setVisibility(View.GONE);
                itemView.setOnClickListener(this);
            }

            public void bind(File file) {
                this.file = file;
                nameView.setText(file.getName());
            }

            @Override
            public void onClick(View view) {
                Crashlytics.log(Log.DEBUG, "FileExplorerFragment", "FileHolder.onClick()");

                // Send audio file path
                Bundle bundle = new Bundle();
                // The key "inputAudioPath" is the one PreWorkFragment reads its media path from.
                bundle.putString("inputAudioPath", file.getPath());

                // Create and initialize new PreWorkFragment
                Fragment fragment = new PreWorkFragment();
                fragment.setArguments(bundle);

                // Replace actual fragment and return to this later
                FragmentTransaction transaction = FileExplorerFragment.this.getFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, fragment);
                // Adding to the back stack lets Back return from the editor to this explorer.
                transaction.addToBackStack(null);
                transaction.commit();

            }
        }

        /**
         * {@link RecyclerView.ViewHolder} for each file, that is a directory.
         */
        private class DirectoryHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            private TextView nameView;

            private File directory;

            public DirectoryHolder(View itemView) {
                super(itemView);
                nameView = itemView.findViewById(R.id.text);
                itemView.setOnClickListener(this);
            }

            public void bind(File directory) {
                this.directory = directory;
                nameView.setText(directory.getName());
            }

            @Override
            public void onClick(View view) {
                Crashlytics.log(Log.DEBUG, "FileExplorerFragment", "DirectoryHolder.onClick()");
                openDirectory(directory);
            }
        }

    }

    /**
     * AsyncTask that iterates thru all files in directory and puts them in Array list.
     */
    private class FilesLoader extends AsyncTask<File, Void, List<File>> {
        /**
         * Extensions are lower-case and matched with exact String equality, so "song.mp3" is kept
         * but "SONG.MP3" is filtered out.
         */
        private final List<String> audioExtensions =
                Collections.unmodifiableList(Arrays.asList("aac", "mp3", "wav", "3gp", "ogg", "wma", "m4a"));

        /**
         * Get extension from path.
         *
         * @param file to get extension from
         * @return String as the extension name without [.]
         */
        private String getExtension(File file) {
            String path = file.getPath();
            String extension = "";

            // Get Extension
            int i = path.lastIndexOf('.');
            // Uses the last dot in the whole path, not just the name. "/Music/song.mp3" gives
            // "mp3", and a path with no dot gives "", which matches no audio extension.
            // "/my.dir/song" gives "dir/song", which also matches none.
            if (i >= 0)
                extension = path.substring(i + 1);

            return extension;
        }

        @Override
        protected List<File> doInBackground(File... params) {
            Crashlytics.log(Log.DEBUG, "FileExplorerFragment", "FilesLoader.doInBackground()");
            // Only the first argument is used; each execute call here passes exactly one
            // directory.
            File directory = params[0];
            List<File> files = new ArrayList<>();

            // Put wanted files in Array List
            if (directory.listFiles() != null) {
                // listFiles returns null when the path is not a readable directory, leaving an
                // empty list. Entries keep the order listFiles returns, with no sorting. Hidden
                // entries are dropped, directories are kept whatever their name, and other files
                // are kept only if their extension is in audioExtensions.
                for (File file : directory.listFiles())  // loop files
                    if (!file.isHidden() && (file.isDirectory() || audioExtensions.contains(getExtension(file))))
                        files.add(file); // hide unwanted files
            }

            return files;
        }

        @Override
        protected void onPostExecute(List<File> files) {
            // Runs on the UI thread and, under AsyncTask rules, is skipped for a cancelled task,
            // so a load stopped in onPause never reaches the adapter.
            super.onPostExecute(files);
            Crashlytics.log(Log.DEBUG, "FileExplorerFragment", "FilesLoader.onPostExecute()");

            // Send data to layout
            fileAdapter.setFiles(files);
        }
    }
}
