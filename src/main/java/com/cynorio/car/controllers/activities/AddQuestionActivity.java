/*
 * Collects a feedback text with an optional photo and sends it to the server. A popup action sheet
 * offers camera or gallery; each choice first checks runtime permissions and either starts its
 * picker directly or waits for onRequestPermissionsResult to do so. onActivityResult scales and
 * rotates the picked image, saves it as a new JPEG, keeps that path in imagePath and previews it.
 * On submit, goQuestion validates the text and, if imagePath is set, uploads the image first and
 * puts the returned image id into the params before submitQuestion posts them; without an image
 * the id stays 0.
 */
package com.cynorio.car.controllers.activities;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cc.eltanix.bridge.Toaster;
import cc.eltanix.core.ApiResponse;
import cc.eltanix.core.ConsoleLog;
import cc.eltanix.media.image.ImageUtils;
import cc.eltanix.services.AppUtils;
import cc.eltanix.services.ValidationUtils;
import cc.eltanix.widget.CustomPopup;

import com.loopj.android.http.RequestParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.cynorio.car.R;
import com.cynorio.car.api.FeedbackApi;
import com.cynorio.car.api.ImageApi;
import com.cynorio.car.controllers.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AddQuestionActivity extends BaseActivity {
    public CustomPopup actionSheet;
    public EditText contentInput;
    public SimpleDraweeView avatarView;

    /**
     * Path of the processed image to upload; null or empty means no image, and goQuestion then
     * submits with image 0.
     */
    private String imagePath = "";
    /**
     * Output file handed to the camera app; it becomes imagePath only after a RESULT_OK camera
     * result.
     */
    private String photoPath = "";

    /**
     * Created with the activity and handed to the popup builder.
     */
    private final Handler handler = new Handler();

    /**
     * Request codes for startActivityForResult, told apart in onActivityResult; the permission
     * requests use the separate codes 100 and 101.
     */
    public static final int REQUEST_CAMERA = 1;
    public static final int REQUEST_GALLERY = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("意见反馈");
        initViews();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_add_question;
    }


    /**
     * Builds the action sheet before anything can show it, reveals the header block and turns its
     * text view into the submit button.
     */
    public void initViews() {
        buildActionSheet();
        LinearLayout ll_newquestion = (LinearLayout) findViewById(R.id.ll_newquestion);
        ll_newquestion.setVisibility(View.VISIBLE);

        TextView tv_newquestion = (TextView) findViewById(R.id.tv_newquestion);
        tv_newquestion.setText("提交");

        contentInput = (EditText) findViewById(R.id.et_add);
        avatarView = (SimpleDraweeView) findViewById(R.id.iv_add);

        tv_newquestion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goQuestion();
            }
        });
    }

    /**
     * Shows the photo action sheet at the given view; does nothing if the sheet has not been
     * built.
     */
    public void changeAvatar(View view) {
        if (actionSheet != null) {
            actionSheet.showAtGravity(view);
        }
    }

    /**
     * Full-screen popup with cancel, camera and gallery buttons; the touch listener returns false,
     * so it consumes no touches.
     */
    public void buildActionSheet() {
        actionSheet = new CustomPopup.Builder()
                .setContext(appContext)
                .setAnimationStyle(R.style.pop_in_pop_anim)
                .setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
                .setLayoutId(R.layout.pop_action_sheet)
                .setGravity(Gravity.NO_GRAVITY)
                .setHandler(handler)
                .setClickListener(R.id.cancel_button, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (actionSheet != null) {
                            actionSheet.dismiss();
                        }
                    }
                })
                .setTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return false;
                    }
                })
                .setClickListener(R.id.camera_button, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // From API 23 both camera and external-storage write permission must be
                        // granted at runtime; if either is missing, a rationale toast may appear
                        // and both are requested under code 100, and onRequestPermissionsResult
                        // opens the camera once both are granted. Below API 23 the camera opens
                        // directly.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (ContextCompat.checkSelfPermission(AddQuestionActivity.this, CAMERA) != PackageManager.PERMISSION_GRANTED
                                || ContextCompat.checkSelfPermission(AddQuestionActivity.this, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {

                            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(AddQuestionActivity.this, CAMERA)) {
                                Toast.makeText(AddQuestionActivity.this, "我们需要使用照相机拍照", Toast.LENGTH_SHORT).show();

                            }
                            android.support.v4.app.ActivityCompat.requestPermissions(AddQuestionActivity.this, new String[]{CAMERA, WRITE_EXTERNAL_STORAGE}, 100);

                        } else {
                            openCamera();
                        }

                    }
                })
                .setClickListener(R.id.gallery_button, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same flow for the gallery with read permission only, requested under
                        // code 101.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (ContextCompat.checkSelfPermission(AddQuestionActivity.this, READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {

                            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(AddQuestionActivity.this, READ_EXTERNAL_STORAGE)) {
                                Toast.makeText(AddQuestionActivity.this, "我们需要读取相册中的图片", Toast.LENGTH_SHORT).show();

                            }
                            android.support.v4.app.ActivityCompat.requestPermissions(AddQuestionActivity.this, new String[]{READ_EXTERNAL_STORAGE}, 101);

                        } else {
                            openGallery();
                        }
                    }
                })
                .build();
    }

    public void goQuestion() {
        final RequestParams params = new RequestParams();

        // The lowercased copy is used only for the character check; the text is sent as typed.
        String content = contentInput.getText().toString();

        // Empty text, or text that fails isNotSqlInjection, stops here with a toast and nothing is
        // sent.
        if (content.equals("") || !ValidationUtils.isNotSqlInjection(content.toLowerCase())) {
            Toaster.showToast("意见反馈内容为空或包含非法字符", appContext);
            return;
        }

        params.put("question", content);
        // Default image id, overwritten only after a successful upload.
        params.put("image", 0);

        if (imagePath == null || "".equals(imagePath)) {
            submitQuestion(params);
        } else {
            ImageApi imageApi = new ImageApi(appContext);
            // The question is submitted only when the upload response has success true and an
            // image field; that integer replaces the 0 in params. Any other response shows a toast
            // and sends nothing.
            imageApi.uploadImage(imagePath, new ApiResponse() {
                @Override
                public cc.eltanix.core.ApiResponse parse() throws JSONException {
                    JSONObject jsonObject = getJsonObject();

                    if (jsonObject.has("success") && jsonObject.getBoolean("success") && jsonObject.has("image")) {
                        params.put("image", jsonObject.getInt("image"));
                        submitQuestion(params);
                    } else {
                        Toaster.showToast("图片上传失败", appContext);
                    }

                    return null;
                }

                @Override
                public ApiResponse parseError() {
                    // Upload errors show the server's message, taken from the x-api-message header
                    // and decoded.
                    Toaster.showToast(AppUtils.decodeParam(getHeader("x-api-message")), appContext);
                    return null;
                }
            });
        }

    }

    /**
     * Posts the prepared params; a 200 status shows a success toast and closes the screen, any
     * other status shows the server's message from x-api-message.
     */
    public void submitQuestion(final RequestParams params) {

        FeedbackApi feedbackApi = new FeedbackApi(this);

        feedbackApi.add(params, new ApiResponse() {

            @Override
            public ApiResponse parse() throws JSONException {

                if (statusCode == 200) {
                    Toaster.showToast("问题提交成功", appContext);

                    finish();
                } else {
                    Toaster.showToast(AppUtils.decodeParam(getHeader("x-api-message")), appContext);
                }

                return null;
            }

            @Override
            public ApiResponse parseError() {

                return null;
            }
        });
    }

    private void openGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_GALLERY);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @android.support.annotation.NonNull String[] permissions,
            @android.support.annotation.NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 100 asked for CAMERA and WRITE_EXTERNAL_STORAGE in that order, so both results must
        // be granted; a denial does nothing and the user has to tap again.
        if (requestCode == 100) {
            if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            }
        }

        // Code 101 asked for read permission alone, so only the first result is checked.
        if (requestCode == 101) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openGallery();
            }
        }

    }

    /**
     * Starts the capture only when some app can handle it and the output file could be created;
     * otherwise the failure is only logged.
     */
    private void openCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            Uri photoURI = null;

            // Continue only if the File was successfully created
            try {
                File imagePhoto = ImageUtils.createImageFile(appContext);
                // photoPath is set before capture because the camera writes to this file; only a
                // taken photo makes it imagePath in onActivityResult.
                photoPath = imagePhoto.getAbsolutePath();

                photoURI = ImageUtils.getUriForFile(appContext, imagePhoto);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

            } catch (IOException e) {
                ConsoleLog.log("相机打开失败");
            }
            // If creating the file threw, photoURI stays null and no camera activity is started.
            if (photoURI != null) {
                // Every app that can handle the capture intent gets read and write access to the
                // output URI, so whichever camera app runs can write the photo into it.
                List<ResolveInfo> resInfoList = appContext.getPackageManager()
                        .queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    appContext.grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }

                startActivityForResult(takePictureIntent, REQUEST_CAMERA);
            }
        } else {
            ConsoleLog.log("相机打开失败");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results leave imagePath unchanged, so an image picked earlier is
        // kept.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CAMERA: {
                    // imagePath first points at the camera's file so its rotation can be read and
                    // it can be decoded, then it is replaced by the saved scaled copy.
                    imagePath = photoPath;
                    int orientation = ImageUtils.readRotation(imagePath);
                    Bitmap bitmap = ImageUtils.decodeBitmap(imagePath);

                    Bitmap scaledBitmap;
                    // A rotation of 90 or 270 swaps the target size: for example, 90 calls
                    // scaleAndRotate(750, 1125, 90, bitmap), while 0 or 180 uses 1125 by 750.
                    if (orientation == 90 || orientation == 270) {
                        scaledBitmap = ImageUtils.scaleAndRotate(750, 1125, orientation, bitmap);
                    } else {
                        scaledBitmap = ImageUtils.scaleAndRotate(1125, 750, orientation, bitmap);
                    }

                    // Saves to a new file with the JPEG_ prefix and .jpg suffix; imagePath becomes
                    // whatever path saveBitmap returns.
                    imagePath = ImageUtils.saveBitmap(scaledBitmap, ImageUtils.generateFileName(appContext,
                            "JPEG_", "_", ".jpg"));

                    // The scaled bitmap is recycled once saved to free its pixel memory.
                    if (scaledBitmap != null && !scaledBitmap.isRecycled()) {
                        scaledBitmap.recycle();
                    }
                    break;
                }

                case REQUEST_GALLERY: {

                    // A gallery pick arrives as a content URI in data, which ImageUtils resolves
                    // to a file path before the same scale, save and preview steps as the camera.
                    imagePath = ImageUtils.getPathFromUri(data.getData(), appContext);

                    int orientation = ImageUtils.readRotation(imagePath);
                    Bitmap bitmap = ImageUtils.decodeBitmap(imagePath);

                    Bitmap scaledBitmap;
                    if (orientation == 90 || orientation == 270) {
                        scaledBitmap = ImageUtils.scaleAndRotate(750, 1125, orientation, bitmap);
                    } else {
                        scaledBitmap = ImageUtils.scaleAndRotate(1125, 750, orientation, bitmap);
                    }

                    imagePath = ImageUtils.saveBitmap(scaledBitmap, ImageUtils.generateFileName(appContext,
                            "JPEG_", "_", ".jpg"));

                    if (scaledBitmap != null && !scaledBitmap.isRecycled()) {
                        scaledBitmap.recycle();
                    }

                    break;
                }
            }

            if (imagePath != null && imagePath.length() > 0) {
                avatarView.setImageURI(Uri.parse("file://" + imagePath));
            }
        }
    }

    /**
     * Dismisses the action sheet so it does not stay open while the activity is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (actionSheet != null) {
            actionSheet.dismiss();
        }
    }

}
