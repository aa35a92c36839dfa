/*
 * Edits the member's nickname and avatar. initData fills the screen from the stored "member" JSON
 * and keeps the current values in memberApi, so that save can send only what changed. The action
 * sheet starts the camera or the gallery, after runtime permission checks on API 23 and above.
 * onActivityResult shrinks the chosen image into a new JPEG and records its path in imagePath.
 * save uploads that image first, if there is one, and then calls updateProfile, which broadcasts
 * "update_info" on success. The saving flag blocks overlapping saves, and every path that ends a
 * save clears it.
 */
package com.cynorio.car.controllers.activities.Profile;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import cc.eltanix.bridge.Toaster;
import cc.eltanix.core.ApiResponse;
import cc.eltanix.core.ConsoleLog;
import cc.eltanix.media.image.ImageUtils;
import cc.eltanix.services.AppUtils;
import cc.eltanix.widget.CustomPopup;

import com.loopj.android.http.RequestParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.cynorio.car.R;
import com.cynorio.car.api.ImageApi;
import com.cynorio.car.api.MemberApi;
import com.cynorio.car.controllers.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Edit extends BaseActivity {
    /**
     * Request codes that onActivityResult switches on to tell a camera result from a gallery
     * result.
     */
    public static final int REQUEST_CAPTURE = 1;
    public static final int REQUEST_GALLERY = 2;
    public EditText nicknameInput;
    public SimpleDraweeView avatarView;
    public MemberApi memberApi;
    /**
     * Built once by initViews; changeAvatar shows it and onPause dismisses it.
     */
    public CustomPopup actionSheet;

    /**
     * Path of the resized local copy of the chosen image; when it is non-empty, save uploads it
     * before updating the profile.
     */
    private String imagePath;
    /**
     * Camera target file; it becomes imagePath only once a photo is taken.
     */
    private String photoPath;
    /**
     * True from the start of save until its last callback or early exit; while it is true, further
     * save taps return at once.
     */
    private boolean saving = false;
    private final Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setTitle("编辑资料");
	}

    @Override
    protected int getLayoutId() {
        return R.layout.activity_edit;
    }

    @Override
    public void onPostCreate() {
        initViews();

        try {
            initData();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void initViews() {
        // The sheet is built before the views are found; its listeners refer to Edit.this, not to
        // these fields.
        showActionSheet();
        nicknameInput = (EditText) findViewById(R.id.nickname);
        avatarView    = (SimpleDraweeView) findViewById(R.id.edit_avatar);
    }

    public void showActionSheet(){
        this.actionSheet = new CustomPopup.Builder()
            .setContext(appContext)
            .setAnimationStyle(R.style.pop_in_pop_anim)
            .setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
            .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
            .setLayoutId(R.layout.pop_action_sheet)
            .setGravity(Gravity.NO_GRAVITY)
            .setHandler(handler)
            .setClickListener(R.id.cancel_button, new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if(actionSheet != null){
                        actionSheet.dismiss();
                    }
                }
            })
            .setTouchListener(new View.OnTouchListener() {
                @Override public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            })
            .setClickListener(R.id.camera_button, new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // On API 23 and above both CAMERA and WRITE_EXTERNAL_STORAGE must be granted,
                    // or else both are requested under code 100, which onRequestPermissionsResult
                    // handles. Below API 23, openCamera runs directly.
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                        if(ContextCompat.checkSelfPermission(Edit.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                                ContextCompat.checkSelfPermission(Edit.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            // The rationale toast is only extra; the request is made in either
                            // case.
                            if(ActivityCompat.shouldShowRequestPermissionRationale(Edit.this, Manifest.permission.CAMERA)){
                                Toast.makeText(Edit.this,"我们需要使用照相机拍照",Toast.LENGTH_SHORT).show();
                            }
                            ActivityCompat.requestPermissions(Edit.this,
                                    new String[]{Manifest.permission.CAMERA,
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE},100);
                        } else {
                            openCamera();
                        }
                    } else {
                        openCamera();
                    }
                }
            })
            .setClickListener(R.id.gallery_button, new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if(ContextCompat.checkSelfPermission(Edit.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                            if (ActivityCompat.shouldShowRequestPermissionRationale(Edit.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                Toast.makeText(Edit.this,"我们需要读取相册中的图片",Toast.LENGTH_SHORT).show();
                            }
                            // Code 101 is matched in onRequestPermissionsResult, which opens the
                            // gallery once the grant arrives.
                            ActivityCompat.requestPermissions(Edit.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},101);
                        }else{
                            openGallery();
                        }
                    } else {
                        openGallery();
                    }
                }
            })
            .build();
    }

    private void openGallery () {
        Intent intent;
        intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_GALLERY);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 100 opens the camera only when both requested permissions are granted, and the
        // length check guards the second index. A denial simply does nothing.
        if(requestCode == 100 && grantResults.length > 1 && grantResults[0]==PackageManager.PERMISSION_GRANTED && grantResults[1]==PackageManager.PERMISSION_GRANTED){
            openCamera();
        }
        if(requestCode==101 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            openGallery();
        }
    }

    /**
     * The target file is created before launch, and its path is kept in photoPath for
     * onActivityResult. Every matching camera app gets read and write access to the URI, because
     * it writes the photo there.
     */
    private void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With no camera app installed, the failure is only logged and nothing starts.
        if (intent.resolveActivity(getPackageManager()) != null) {

            Uri uri = null;
            try {
                File path = ImageUtils.createImageFile(appContext);
                photoPath = path.getAbsolutePath();
                uri = ImageUtils.getUriForFile(appContext, path);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            } catch (IOException e) {
                ConsoleLog.log("相机打开失败");
            }

            // An IOException leaves uri null, so the camera is not started and photoPath may still
            // be unset.
            if (uri != null) {
                List<ResolveInfo> resInfoList = appContext.getPackageManager()
                        .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

                String packageName;
                for (ResolveInfo resolveInfo : resInfoList) {
                    packageName = resolveInfo.activityInfo.packageName;
                    appContext.grantUriPermission(packageName, uri,
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                startActivityForResult(intent, REQUEST_CAPTURE);
            }
        } else {
            ConsoleLog.log("相机打开失败");
        }
    }

    public void initData() throws JSONException {
        memberApi   = new MemberApi(appContext);
        // Reads the stored member JSON that was cached in localStore.
        JSONObject info = localStore.getJson("member");

        if(info.has("avatar")) {
            try {
                // avatarId keeps the current avatar, so save does not resend an unchanged image
                // id.
                memberApi.avatarId = info.getInt("avatar");
                // An integer avatar is shown through an image URL built with the "h" parameter set
                // to 400; a non-integer value makes getInt throw and takes the fallback below.
                avatarView.setImageURI(Uri.parse(ImageApi.buildImageUrl(info.getInt("avatar"), ImageApi.newParams("h", 400f))));
            } catch (JSONException e) {
                e.printStackTrace();
                // Fall back to treating the value as a full image url
                try {
                    avatarView.setImageURI(Uri.parse(info.getString("avatar")));
                } catch (JSONException er) {
                    er.printStackTrace();
                }
            }

        }

        if(info.has("name")) {
            // nickname keeps the current name, so save can tell whether the nickname changed.
            memberApi.nickname = info.getString("name");
            nicknameInput.setText(info.getString("name"));
        }
    }

    /**
     * Three cases, for example: an unchanged nickname with no new image only clears saving and
     * logs; a changed nickname with no image goes straight to updateProfile; with a new image, the
     * image is uploaded first.
     */
    public void save(View v) {
        if (saving) {
            return;
        }

        final RequestParams params = new RequestParams();
        saving = true;
        String nickname = nicknameInput.getText().toString();

        // An empty nickname is never sent, so the name cannot be cleared from this screen.
        if (nickname.length() > 0 && !nickname.equals(memberApi.nickname)) {
            params.put("name", nickname);
        }

        if (imagePath == null || imagePath.length() <= 0) {
            if (nickname.length() > 0 && !nickname.equals(memberApi.nickname)) {
                updateProfile(params);
            } else {
                saving = false;
                ConsoleLog.log("没有待更新的内容");
            }
            return;
        }

        ImageApi imageApi = new ImageApi(appContext);
        imageApi.uploadImage(imagePath, new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                JSONObject response = getJsonObject();
                if (response.has("success") && response.getBoolean("success") && response.has("image")) {
                    // The avatar is added only when the uploaded image id differs from avatarId.
                    // If it matches and no name was added, updateProfile ends without a request.
                    if (response.getInt("image") != memberApi.avatarId) {
                        params.put("avatar", response.getInt("image"));
                    }
                    updateProfile(params);
                } else {
                    saving = false;
                    Toaster.showToast("图片上传失败", appContext);
                }

                return null;
            }

            @Override
            public ApiResponse parseError() {
                saving = false;
                // An upload error clears saving and shows the decoded x-api-message header.
                Toaster.showToast(AppUtils.decodeParam(getHeader("x-api-message")), appContext);
                return null;
            }
        });
    }

    public void updateProfile(RequestParams params){
        // With neither "avatar" nor "name" in params there is nothing to send, so only the saving
        // flag is cleared.
        if (params.has("avatar") || params.has("name")) {
            memberApi.updateMember(params, new ApiResponse() {
                @Override
                public ApiResponse parse() throws JSONException {
                    saving = false;

                    // A parse callback counts as success only at status 200; any other status
                    // shows the server's header message.
                    if (statusCode == 200) {
                        Intent intent = new Intent();
                        intent.setAction("update_info");
                        // Broadcasts the "update_info" action after a successful update, so that
                        // any registered receiver can refresh member data.
                        sendBroadcast(intent);
                        Toaster.showToast("资料更新成功", appContext);
                    } else {
                        Toaster.showToast(AppUtils.decodeParam(getHeader("x-api-message")), appContext);
                    }

                    return null;
                }

                @Override
                public ApiResponse parseError() {
                    saving = false;
                    Toaster.showToast(AppUtils.decodeParam(getHeader("x-api-message")), appContext);
                    return null;
                }
            });
        } else {
            saving = false;
        }
    }

    public void changeAvatar(View v) {
        ConsoleLog.log(actionSheet == null);
        if (actionSheet != null) {
            // Shows the sheet anchored at the tapped view.
            actionSheet.showAtGravity(v);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == RESULT_OK) {

            Bitmap bitmap;
            // The same 600 value is passed to decodeBitmap for both the camera image and the
            // gallery image.
            int shortSize = 600;

            switch (requestCode) {
                case REQUEST_CAPTURE:
                    // Decodes the camera's full-size file at photoPath and writes it back out as a
                    // new JPEG; imagePath points to that copy, not to the original photo.
                    bitmap = ImageUtils.decodeBitmap(photoPath, -1, shortSize);
                    imagePath = ImageUtils.saveBitmap(bitmap,
                            ImageUtils.generateFileName(appContext, "JPEG_", "_", ".jpg"));

                    // The bitmap is recycled once it is written, because only the saved file is
                    // used from here on.
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                break;
                case REQUEST_GALLERY:
                    Uri imageUri = data.getData();
                    // The gallery URI is first turned into a file path; that path is then replaced
                    // by the path of the resized copy.
                    imagePath = ImageUtils.getPathFromUri(imageUri, appContext);
                    bitmap = ImageUtils.decodeBitmap(imagePath, -1, shortSize);
                    imagePath = ImageUtils.saveBitmap(bitmap,
                            ImageUtils.generateFileName(appContext, "JPEG_", "_", ".jpg"));

                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                break;
            }

            if (imagePath != null && imagePath.length() > 0) {
                avatarView.setImageURI(Uri.parse("file://" + imagePath));
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismisses the action sheet whenever the activity pauses.
        if (actionSheet != null) {
            actionSheet.dismiss();
        }
    }
}
