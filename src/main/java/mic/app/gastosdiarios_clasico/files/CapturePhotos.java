/*
 * Collects a movement's photos from the camera or gallery, shows up to three in image views and
 * turns the list into the name string stored with the movement. New images first land directly in
 * the app's files folder under a time-based name. SaveTempPhotos later moves them into the photos
 * subfolder, and loadPhotos looks there first, then falls back to the temp location. The camera
 * path is split in two: dispatchIntentCamera reserves cameraName, and attendImageFromCamera adds
 * that name once the 1001 result comes back. Both take methods first ask for the permission they
 * need and return early when it is not yet held.
 */
package mic.app.gastosdiarios_clasico.files;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.models.ModelPhoto;

/**
 * Photos of a movement. New ones (camera 1001 / gallery 1002, after permission requests 1003 / 1004)
 * are kept as temp files in the app's files folder until saveTempPhotos moves them to its "photos"
 * folder. The picture column holds their names joined with ";".
 */
public class CapturePhotos {

    private static final String TAG = "CAPTURE_PHOTOS";

    private final Activity activity;
    /**
     * Current photos in order; setPhotos replaces this with the caller's own list, which the add
     * calls then change.
     */
    private List<ModelPhoto> photos = new ArrayList<>();
    /**
     * Empty until setPhotoViews runs, so loadPhotos shows nothing before then.
     */
    private ImageView[] views = new ImageView[0];
    /**
     * Name reserved for the pending camera shot: set when the intent is sent, read when the result
     * comes back.
     */
    private String cameraName;

    public CapturePhotos(Activity activity) {
        this.activity = activity;
    }

    /**
     * Three fixed slots, so at most the first three photos are displayed however many are listed.
     */
    public void setPhotoViews(View root) {
        views = new ImageView[]{root.findViewById(R.id.imagePhoto1), root.findViewById(R.id.imagePhoto2),
                root.findViewById(R.id.imagePhoto3)};
    }

    public void takePhotoFromCamera() {
        if (granted(Manifest.permission.CAMERA, 1003)) {
            dispatchIntentCamera();
        }
    }

    public void takePhotoFromGallery() {
        // From API 33 reading images needs READ_MEDIA_IMAGES; earlier versions use
        // READ_EXTERNAL_STORAGE.
        String permission = Build.VERSION.SDK_INT >= 33
                ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
        if (granted(permission, 1004)) {
            dispatchIntentGallery();
        }
    }

    /** True when held; otherwise asks for it, and the activity's onRequestPermissionsResult goes on. */
    private boolean granted(String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        return false;
    }

    public void dispatchIntentCamera() {
        // Each call picks a fresh name, so dispatching twice before a result replaces the pending
        // name.
        cameraName = newName();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app writes straight into the temp file through a content URI from this
        // package's ".fileprovider" authority; the write grant lets it do so.
        Uri output = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", tempFile(cameraName));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, 1001);
    }

    public void dispatchIntentGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(intent, 1002);
    }

    /**
     * Must follow dispatchIntentCamera, since cameraName is null until that call.
     */
    public void attendImageFromCamera() {
        photos.add(new ModelPhoto(cameraName));
        loadPhotos();
    }

    /**
     * Copies the picked content into a new temp file; on an I/O error the photo isn't added and
     * the error is only logged.
     */
    public void attendImageFromGallery(Intent data) {
        String name = newName();
        try (InputStream in = activity.getContentResolver().openInputStream(data.getData());
             OutputStream out = new FileOutputStream(tempFile(name))) {
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read returns -1 at end of stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            photos.add(new ModelPhoto(name));
            loadPhotos();
        } catch (IOException e) {
            Log.i(TAG, "Error: " + e.getMessage());
        }
    }

    /**
     * Moves each listed temp file into the photos folder, where loadPhotos then finds it; photos
     * already saved have no temp file and are skipped.
     */
    public void saveTempPhotos() {
        File folder = photoFolder();
        folder.mkdirs();
        for (ModelPhoto photo : photos) {
            File temp = tempFile(photo.getName());
            if (temp.exists()) {
                temp.renameTo(new File(folder, photo.getName()));
            }
        }
    }

    /**
     * Builds the picture column text: names "a" and "b" give "a;b", and an empty list gives "".
     */
    public String getPhotoNames() {
        List<String> names = new ArrayList<>();
        for (ModelPhoto photo : photos) {
            names.add(photo.getName());
        }
        return TextUtils.join(";", names);
    }

    public void setPhotos(List<ModelPhoto> photos) {
        this.photos = photos;
    }

    /** Shows the first photos, saved or still temp, in the views; views without a photo are hidden. */
    public void loadPhotos() {
        // Slot i shows photo i; with two photos and three views, the third view is hidden.
        for (int i = 0; i < views.length; i++) {
            if (i < photos.size()) {
                File file = new File(photoFolder(), photos.get(i).getName());
                // A saved photo is in the photos folder; one not yet saved is still a temp file in
                // the files folder.
                if (!file.exists()) {
                    file = tempFile(photos.get(i).getName());
                }
                views[i].setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
                views[i].setVisibility(View.VISIBLE);
            } else {
                views[i].setVisibility(View.GONE);
            }
        }
    }

    private File photoFolder() {
        return new File(activity.getFilesDir(), "photos");
    }

    private File tempFile(String name) {
        return new File(activity.getFilesDir(), name);
    }

    /**
     * The name comes from the current millisecond, as "photo_" + millis + ".jpg".
     */
    private static String newName() {
        return "photo_" + System.currentTimeMillis() + ".jpg";
    }
}
