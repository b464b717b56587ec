// Stand-in for PhotoPicker's PhotoPickerActivity: lists the pictures of the device's Pictures and DCIM folders,
// lets the user tick up to MAX_COUNT of them (or take one), and returns their paths under SELECTED_PHOTOS.
package me.iwf.photopicker;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PhotoPickerActivity extends Activity {
    public static final String EXTRA_MAX_COUNT = "MAX_COUNT";
    public static final String EXTRA_SHOW_CAMERA = "SHOW_CAMERA";
    public static final String EXTRA_SHOW_GIF = "SHOW_GIF";
    private static final String KEY_SELECTED_PHOTOS = "SELECTED_PHOTOS";
    private static final int REQUEST_CAMERA = 1;

    private final List<File> photos = new ArrayList<File>();
    private final ArrayList<String> selected = new ArrayList<String>();
    private final LruCache<String, Bitmap> thumbnails = new LruCache<String, Bitmap>(60);
    private int maxCount;
    private TextView title;
    private BaseAdapter adapter;
    private File cameraFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        maxCount = getIntent().getIntExtra(EXTRA_MAX_COUNT, 9);
        boolean showGif = getIntent().getBooleanExtra(EXTRA_SHOW_GIF, false);
        // Only these two folders and up to three levels of their subfolders are scanned, where the
        // library queries the MediaStore for every image on the device.
        collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), showGif, 0);
        collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), showGif, 0);
        Collections.sort(photos, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        title = new TextView(this);
        bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (getIntent().getBooleanExtra(EXTRA_SHOW_CAMERA, false)) {
            Button camera = new Button(this);
            camera.setText("拍照");
            camera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    takePhoto();
                }
            });
            bar.addView(camera);
        }
        Button done = new Button(this);
        done.setText("完成");
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithSelection();
            }
        });
        bar.addView(done);
        root.addView(bar);

        // A one-column list of rows stands in for the library's grid of thumbnails.
        ListView list = new ListView(this);
        adapter = new PhotoAdapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                toggle(photos.get(position).getAbsolutePath());
            }
        });
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        updateTitle();
    }

    private void collect(File dir, boolean showGif, int depth) {
        File[] files = dir != null ? dir.listFiles() : null;
        if (files == null) {
            return;
        }
        for (File f : files) {
            String name = f.getName().toLowerCase();
            if (f.isDirectory() && depth < 3) {
                collect(f, showGif, depth + 1);
            } else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png") || (showGif && name.endsWith(".gif"))) {
                photos.add(f);
            }
        }
    }

    private void toggle(String path) {
        if (selected.contains(path)) {
            selected.remove(path);
        } else if (selected.size() < maxCount) {
            selected.add(path);
        } else {
            Toast.makeText(this, "最多只能选择" + maxCount + "张照片", Toast.LENGTH_SHORT).show();
        }
        adapter.notifyDataSetChanged();
        updateTitle();
    }

    private void updateTitle() {
        title.setText("已选 " + selected.size() + "/" + maxCount);
    }

    private void finishWithSelection() {
        if (selected.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putStringArrayListExtra(KEY_SELECTED_PHOTOS, selected));
        }
        finish();
    }

    private void takePhoto() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        cameraFile = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        try {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile)), REQUEST_CAMERA);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "没有可用的相机", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK && cameraFile != null && cameraFile.isFile()) {
            photos.add(0, cameraFile);
            toggle(cameraFile.getAbsolutePath());
        }
    }

    /** A row: the picture's thumbnail, its file name and a tick box. */
    private class PhotoAdapter extends BaseAdapter {
        private final int size = (int) (64 * getResources().getDisplayMetrics().density);

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public Object getItem(int position) {
            return photos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout row = (LinearLayout) convertView;
            if (row == null) {
                row = new LinearLayout(PhotoPickerActivity.this);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                ImageView image = new ImageView(PhotoPickerActivity.this);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                row.addView(image, new LinearLayout.LayoutParams(size, size));
                TextView name = new TextView(PhotoPickerActivity.this);
                name.setPadding(size / 4, 0, 0, 0);
                row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                CheckBox tick = new CheckBox(PhotoPickerActivity.this);
                tick.setClickable(false);
                tick.setFocusable(false);
                row.addView(tick);
            }
            File file = photos.get(position);
            String path = file.getAbsolutePath();
            Bitmap thumbnail = thumbnails.get(path);
            if (thumbnail == null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                options.inJustDecodeBounds = false;
                options.inSampleSize = 1;
                // Thumbnails are decoded here on the main thread, where the library loads them
                // with Glide in the background. The sample doubles until each side fits within
                // twice the row size: 4000x3000 with size 128 px stops at sample 16, giving
                // 250x187.
                while (options.outWidth / options.inSampleSize > size * 2 || options.outHeight / options.inSampleSize > size * 2) {
                    options.inSampleSize *= 2;
                }
                thumbnail = BitmapFactory.decodeFile(path, options);
                if (thumbnail != null) {
                    thumbnails.put(path, thumbnail);
                }
            }
            ((ImageView) row.getChildAt(0)).setImageBitmap(thumbnail);
            ((TextView) row.getChildAt(1)).setText(file.getName());
            ((CheckBox) row.getChildAt(2)).setChecked(selected.contains(path));
            return row;
        }
    }
}
