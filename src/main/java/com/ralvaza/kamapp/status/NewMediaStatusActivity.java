/*
 * Receives picked media files through the "FILE_LIST" intent extra. Once StatusSenderActivity
 * reports the upload service connected, it queues one media status upload per file, shows a toast
 * and closes. It sets no layout of its own.
 */
package com.ralvaza.kamapp.status;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.gallery.models.GalleryFile;
import com.ralvaza.kamapp.utils.Toaster;

import java.util.ArrayList;

public class NewMediaStatusActivity extends StatusSenderActivity {
    private ArrayList<GalleryFile> statusMedia;

    public static void start(Activity activity, ArrayList<GalleryFile> fileList) {
        Intent i = new Intent(activity, NewMediaStatusActivity.class);
        i.putParcelableArrayListExtra("FILE_LIST", fileList);
        activity.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        statusMedia = getIntent().getExtras().getParcelableArrayList("FILE_LIST");
    }

    @Override
    protected void statusUploadServiceConnected() {
        // Uploading waits for this callback because uploadMediaStatus calls the inherited
        // uploadService.
        uploadMediaStatus(statusMedia);
    }

    private void uploadMediaStatus(ArrayList<GalleryFile> fileList){
        // Files with a null fileType are skipped. A null or empty list sends nothing, shows no
        // toast and leaves the activity open.
        if(fileList != null && fileList.size()!= 0){
            for(GalleryFile f : fileList){
                if( f.fileType == null)continue;
                uploadService.sendMediaStatus(f);
            }
            Toaster.with(getActivity()).text(R.string.sending_status).duration(Toast.LENGTH_SHORT).gravity(Gravity.CENTER).popup();
            finish();
        }
    }
}
