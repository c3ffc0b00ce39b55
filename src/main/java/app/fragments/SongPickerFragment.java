/*
 * Lists the audio entries of the external media store and hands the chosen one on for processing.
 * onCreateView sets up the RecyclerView with a SongAdapter and starts a SongsLoader. The loader
 * queries MediaStore on a background thread and gives the finished list to the adapter on the main
 * thread. Tapping a row resolves the song's file path and replaces this screen with
 * PreWorkFragment on the back stack; an options menu item opens FileExplorerFragment instead.
 * onPause cancels the loader, and onResume starts a new one only if it was cancelled.
 */
package app.fragments;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import app.media.AppPrefs;

import com.crashlytics.android.Crashlytics;
import com.eltano.audiodankifier.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SongPickerFragment extends Fragment {

    //region Attributes

    private RecyclerView songList;
    /**
     * SongHolder.onClick reads this adapter's list to map a tapped row back to its Song.
     */
    private SongAdapter adapter;
    /**
     * The current background scan. onResume replaces it with a new instance because an AsyncTask
     * can be executed only once.
     */
    private SongsLoader loader;

    //endregion

    //region Song

    private static class Song {
        /**
         * One row of the media store query. id is the MediaStore _ID used to rebuild the content
         * URI, and duration is the DURATION column in milliseconds.
         */
        private long id;
        private String title;
        private String artist;
        private int duration;

        public Song(long id, String title, String artist, int duration) {
            this.id = id;
            this.title = title;
            this.artist = artist;
            this.duration = duration;
        }

        public String getArtist() {
            return artist;
        }

        public int getDuration() {
            return duration;
        }

        public long getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }
    }

    //endregion

    //region Holder

    private class SongHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView titleView, artistView, durationView;

        /**
         * Caches the three text views for onBindViewHolder and makes the whole row clickable, with
         * this holder as the listener.
         */
        public SongHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.title);
            artistView = view.findViewById(R.id.artist);
            durationView = view.findViewById(R.id.duration);

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            Crashlytics.log(Log.DEBUG, "SongPickerFragment", "SongHolder.onClick()");

            Bundle arguments = new Bundle();

            // getAdapterPosition maps the tapped row to its Song in the adapter's current list.
            Song song = adapter.songs.get(getAdapterPosition());

            // The content URI is built from the media store id and turned into a file path by
            // AppPrefs.getRealPath. The path is passed under the key inputAudioPath, the same key
            // WorkFragment reads from its arguments.
            Uri songUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song.getId());
            String realPath = AppPrefs.getRealPath(getContext(), songUri);

            arguments.putString("inputAudioPath", realPath);

            Fragment fragment = new PreWorkFragment();
            fragment.setArguments(arguments);
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, fragment);
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    //endregion

    //region Loader

    private class SongsLoader extends AsyncTask<Void, Song, List<Song>> {

        @Override
        protected List<Song> doInBackground(Void... voids) {
            // Runs off the main thread, so it only reads the content resolver and builds a list;
            // the adapter is touched only in onPostExecute.
            Crashlytics.log(Log.DEBUG, "SongPickerFragment", "SongsLoader.doInBackground()");

            List<Song> songs = new ArrayList<>();

            String selection = null;

            // Sorting on upper(title) ignores letter case, e.g. apple, then Banana, then cherry.
            String order = "upper(title)" + " " + "ASC";

            // A null selection returns every row of the external audio table, limited to the four
            // columns Song needs.
            Cursor cursor = getContext().getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[]{
                            MediaStore.Audio.Media._ID,
                            MediaStore.Audio.Media.TITLE,
                            MediaStore.Audio.Media.ARTIST,
                            MediaStore.Audio.Media.DURATION
                    },
                    selection, null, order);

            // query can return null; then the list stays empty and the adapter shows no rows.
            if (cursor != null) {
                // Checking isCancelled lets onPause stop the scan part way; the songs read so far
                // are dropped, and onResume scans again.
                while (cursor.moveToNext() && !isCancelled()) {
                    // Column indexes are looked up by name again for each row.
                    long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                    String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                    String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                    int duration = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));

                    songs.add(new Song(id, title, artist, duration));
                }

                cursor.close();
            }

            return songs;
        }

        @Override
        protected void onPostExecute(List<Song> songs) {
            // AsyncTask calls this on the main thread only when the task was not cancelled, so a
            // scan stopped by onPause never reaches the adapter.
            Crashlytics.log(Log.DEBUG, "SongPickerFragment", "SongsLoader.onPostExecute()");

            super.onPostExecute(songs);
            adapter.setSongs(songs);
        }
    }

    //endregion

    //region Adapter

    private class SongAdapter extends RecyclerView.Adapter<SongHolder> {

        private List<Song> songs;

        /**
         * Zero-pads to two digits, e.g. 5 becomes 05. Locale.US keeps ASCII digits whatever the
         * device language.
         */
        private String formatTwoDigits(int d) {
            return String.format(Locale.US, "%02d", d);
        }

        @Override
        public int getItemCount() {
            // songs stays null until the first scan finishes, so the list shows zero rows instead
            // of failing.
            return songs == null ? 0 : songs.size();
        }

        @Override
        public void onBindViewHolder(SongHolder holder, int position) {
            Song song = songs.get(position);

            holder.titleView.setText(song.getTitle());
            holder.artistView.setText(song.getArtist());

            // Round the duration up to whole seconds
            int durationInSeconds = song.getDuration() + 999;
            // Example: 61001 ms becomes 62000 and then 62 s, while exactly 61000 ms gives 61999
            // and stays 61 s.
            durationInSeconds /= 1000;

            // Splits the seconds into hours, minutes and seconds: 3725 s gives 1, 2 and 5, shown
            // as 01:02:05. Hours have no upper limit, so past 99 they take more than two digits.
            int h = durationInSeconds / 60 / 60;
            int m = (durationInSeconds / 60) % 60;
            int s = durationInSeconds % 60;

            String hStr = formatTwoDigits(h);
            String mStr = formatTwoDigits(m);
            String sStr = formatTwoDigits(s);

            holder.durationView.setText(hStr + ":" + mStr + ":" + sStr);
        }

        @Override
        public SongHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_song, parent, false);
            return new SongHolder(view);
        }

        /**
         * Replaces the list reference and redraws all rows, with no per-item diff.
         */
        public void setSongs(List<Song> songs) {
            this.songs = songs;
            notifyDataSetChanged();
        }
    }

    //endregion

    //region Fragment

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.log(Log.DEBUG, "SongPickerFragment", "onCreate()");

        // Without this call, onPrepareOptionsMenu and onOptionsItemSelected are not called for
        // this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Crashlytics.log(Log.DEBUG, "SongPickerFragment", "onCreateView()");

        View view = inflater.inflate(R.layout.fragment_song_picker, container, false);

        // The layout's root view is the RecyclerView itself, hence the cast.
        songList = (RecyclerView) view;
        songList.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        songList.setLayoutManager(layoutManager);

        adapter = new SongAdapter();
        songList.setAdapter(adapter);

        DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(getActivity().getResources().getDrawable(R.drawable.line_divider));
        songList.addItemDecoration(itemDecoration);

        ((SimpleItemAnimator) songList.getItemAnimator()).setSupportsChangeAnimations(false);

        // Each new view starts one scan here; onResume restarts it only after a cancel.
        loader = new SongsLoader();
        loader.execute();

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_file_explorer) {

            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            Fragment filesFragment = new FileExplorerFragment();
            // The new fragment's toString serves as its tag. The transaction goes on the back
            // stack so Back returns to the song list.
            transaction.replace(R.id.fragment_container, filesFragment, filesFragment.toString());
            transaction.addToBackStack(null);
            transaction.commit();

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Crashlytics.log(Log.DEBUG, "SongPickerFragment", "onPause()");
        // cancel(true) also interrupts the background thread, and the loop in doInBackground stops
        // at its next isCancelled check.
        loader.cancel(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a cancelled loader is replaced. On the first resume the loader started in
        // onCreateView was not cancelled, so no second scan begins.
        if (loader.isCancelled()) {
            loader = new SongsLoader();
            loader.execute();
        }
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Makes the file explorer action visible each time this fragment prepares the menu.
        menu.findItem(R.id.action_file_explorer).setVisible(true);

        super.onPrepareOptionsMenu(menu);
    }

    //endregion

}
