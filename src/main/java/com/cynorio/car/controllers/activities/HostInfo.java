/*
 * Collects a car owner's real name, ID number, phone number and photos of both ID card sides, then
 * forwards them to SelectInsurance together with the car, city, store and insurance identifiers
 * from the launching intent. Tapping either photo area sets isFront and opens one shared action
 * sheet. Its camera or gallery button first checks runtime permissions, then starts an activity
 * for result. onActivityResult decodes the chosen picture, saves a copy, shows it and uploads it
 * through ImageApi. The upload reply stores a server image address for that side, and submitForm
 * will not continue until both sides have an address; when the insurance screen later returns
 * RESULT_OK, this screen passes RESULT_OK back and finishes.
 */
package com.cynorio.car.controllers.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import cc.eltanix.bridge.Toaster;
import cc.eltanix.core.ApiResponse;
import cc.eltanix.core.ConsoleLog;
import cc.eltanix.media.image.ImageUtils;
import cc.eltanix.services.AppUtils;
import cc.eltanix.services.ValidationUtils;
import cc.eltanix.widget.CustomPopup;

import com.facebook.drawee.view.SimpleDraweeView;
import com.cynorio.car.R;
import com.cynorio.car.api.ImageApi;
import com.cynorio.car.controllers.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HostInfo extends BaseActivity {

    /**
     * Request codes for startActivityForResult; onActivityResult switches on them to tell a camera
     * capture, a gallery pick and the insurance screen apart.
     */
    public static final int REQUEST_CAMERA = 1;
    public static final int REQUEST_GALLERY = 2;

    @Override
    protected int getLayoutId() { return R.layout.activity_host_info; }

    public static final int REQUEST_INSURANCE = 4;
    private String carId;
    private String store;
    private String insuranceId;
    private String city;
    private CustomPopup actionSheet;
    private ProgressDialog progressDialog;
    /**
     * Local file of the picture for each side: set to the capture target before the camera starts,
     * then replaced by the saved copy that uploadImage reads; empty means no picture yet.
     */
    private String frontPath = "";
    private String backPath = "";
    private final Handler handler = new Handler();

    /**
     * Address returned by the upload for each side; it is cleared when a new upload for that side
     * starts and checked by submitForm, so an empty value blocks moving on.
     */
    private String frontImageUrl = "";
    private String backImageUrl = "";

    private EditText etRealName;
    private EditText etIdCard;
    private EditText etPhone;
    private TextView tvFrontHint;
    private SimpleDraweeView frontImage;
    private TextView tvBackHint;
    private SimpleDraweeView backImage;
    private FrameLayout frontLayout;
    private FrameLayout backLayout;
    private Button btnNext;

    /**
     * Which side the action sheet was opened for; set by showFrontPopup and showBackPopup, then
     * read by launchCamera and onActivityResult to choose which path, view and address to update.
     */
    private boolean isFront = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle("补充车主信息");
        this.initViews();
    }

    private void initViews(){
        // The extras are only stored here and passed on unchanged by submitForm; a missing extra
        // becomes null.
        Intent intent = this.getIntent();
        this.carId = intent.getStringExtra("car_id");
        this.store = intent.getStringExtra("store");
        this.insuranceId = intent.getStringExtra("id");
        this.city = intent.getStringExtra("city");

        // The sheet is built before the photo areas get their listeners, because showFrontPopup
        // and showBackPopup do nothing while it is null.
        this.initActionSheet();

        this.etRealName = (EditText) this.findViewById(R.id.et_realname);
        this.etIdCard = (EditText) this.findViewById(R.id.et_idcard);
        this.etPhone = (EditText) this.findViewById(R.id.et_phone);

        this.tvFrontHint = (TextView) this.findViewById(R.id.tv_zhengmian);
        this.frontImage = (SimpleDraweeView) this.findViewById(R.id.sd_zhengmian);
        this.tvBackHint = (TextView) this.findViewById(R.id.tv_fanmian);
        this.backImage = (SimpleDraweeView) this.findViewById(R.id.sd_fanmian);
        this.frontLayout = (FrameLayout) this.findViewById(R.id.fl_zhengmian);
        this.backLayout = (FrameLayout) this.findViewById(R.id.fl_fanmian);

        this.frontLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFrontPopup();
            }
        });
        this.backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBackPopup();
            }
        });

        this.btnNext = (Button) this.findViewById(R.id.btn_next);
        this.btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitForm();
            }
        });
    }

    private void showBackPopup (){
        if (actionSheet != null){
            // isFront must be set before showing, because the sheet's buttons have no other way to
            // know which photo area opened it.
            isFront = false;
            actionSheet.showAtGravity(backLayout);
        }
    }

    private void showFrontPopup(){
        if (actionSheet != null){
            isFront = true;
            actionSheet.showAtGravity(frontLayout);
        }
    }

    /**
     * Builds one full-screen sheet shared by both photo areas, with cancel, camera and gallery
     * buttons; which side a picture belongs to is decided later from isFront.
     */
    public void initActionSheet(){
        actionSheet = new CustomPopup.Builder()
                .setContext(appContext)
                .setAnimationStyle(R.style.pop_in_pop_anim)
                .setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
                .setLayoutId(R.layout.pop_action_sheet)
                .setGravity(Gravity.NO_GRAVITY)
                .setHandler(handler)
                .setFocusable(true)
                .setClickListener(R.id.cancel_button, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (actionSheet != null){
                            actionSheet.dismiss();
                        }
                    }
                })
                .setTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        // Returning false marks the touch as not handled, so it passes on to the
                        // popup's normal handling.
                        return false;
                    }
                })
                .setClickListener(R.id.camera_button, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Runtime permissions exist only from Android M on; older versions go
                        // straight to the camera.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            int cameraPermission = ContextCompat.checkSelfPermission(HostInfo.this, Manifest.permission.CAMERA);
                            int writePermission = ContextCompat.checkSelfPermission(HostInfo.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            // Both camera and storage write access are needed; if either is
                            // missing, both are requested and this tap ends here without opening
                            // the camera.
                            if (cameraPermission != PackageManager.PERMISSION_GRANTED || writePermission != PackageManager.PERMISSION_GRANTED) {
                                // The explanatory toast appears only when the system reports that
                                // the user refused before; the request follows either way.
                                if (ActivityCompat.shouldShowRequestPermissionRationale(HostInfo.this, Manifest.permission.CAMERA)) {
                                    Toast.makeText(HostInfo.this, "我们需要使用照相机拍照", Toast.LENGTH_SHORT).show();
                                }

                                ActivityCompat.requestPermissions(HostInfo.this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                                return;
                            }
                        }

                        launchCamera();
                    }
                })
                .setClickListener(R.id.gallery_button, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            int galleryPermission = ContextCompat.checkSelfPermission(HostInfo.this, Manifest.permission.READ_EXTERNAL_STORAGE);
                            // Same pattern as the camera button, but only storage read access is
                            // needed to pick a picture.
                            if (galleryPermission != PackageManager.PERMISSION_GRANTED) {
                                if (ActivityCompat.shouldShowRequestPermissionRationale(HostInfo.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                    Toast.makeText(HostInfo.this, "我们需要读取相册中的照片", Toast.LENGTH_SHORT).show();
                                }

                                ActivityCompat.requestPermissions(HostInfo.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 101);
                                return;
                            }
                        }

                        openGallery();
                    }
                })
                .build();
    }

    /**
     * Creates an empty image file, remembers its path for the active side, and asks a camera app
     * to write the photo into it through a Uri from ImageUtils.getUriForFile.
     */
    private void launchCamera(){
        // Handle the camera action
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if(takePictureIntent.resolveActivity(getPackageManager()) != null){
            // Create the File where the photo should go
            File photoFile = null;
            Uri imageUri = null;
            try {
                // The path is stored before the camera opens because the result intent carries no
                // image when EXTRA_OUTPUT is used; onActivityResult decodes from this path.
                photoFile = ImageUtils.createImageFile(appContext);
                if (isFront)
                    this.frontPath = photoFile.getAbsolutePath();
                if (!isFront)
                    this.backPath = photoFile.getAbsolutePath();
                imageUri = ImageUtils.getUriForFile(appContext, photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            }
            catch (IOException ex){
                // On failure imageUri stays null, so the camera is not started and only this log
                // line records it.
                ConsoleLog.log("相机打开失败");
            }

            if(imageUri != null){
                // Every app that can handle the capture intent gets read and write access to the
                // Uri, so whichever camera the user picks can write the photo.
                List<ResolveInfo> resInfoList = appContext.getPackageManager().queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    appContext.grantUriPermission(packageName, imageUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                startActivityForResult(takePictureIntent, REQUEST_CAMERA);
            }
        }
        else{
            ConsoleLog.log("相机打开失败");
        }
    }

    /**
     * Lets the user pick any openable image; the result arrives as a Uri in onActivityResult under
     * REQUEST_GALLERY.
     */
    private void openGallery(){
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_GALLERY);
    }

    /**
     * Checks the fields in order and shows only the first problem: a filled name with a bad ID
     * number gets the ID message even if the phone and photos are also missing. On success it
     * forwards the stored extras, the typed fields and both uploaded addresses, with the id extra
     * travelling under the key insurance.
     */
    private void submitForm(){
        if (TextUtils.isEmpty(this.etRealName.getText().toString())){
            Toaster.showToast("请输入真实姓名", this);
        }
        else if (!ValidationUtils.isValidIdCard(this.etIdCard.getText().toString())){
            Toaster.showToast("请输入正确的证件号码", this);
        }
        else if (!ValidationUtils.isPhoneNumber(this.etPhone.getText().toString())){
            Toaster.showToast("请输入正确的手机号码", this);
        }
        else if (TextUtils.isEmpty(this.frontImageUrl)){
            Toaster.showToast("请上传身份证正面照片", this);
        }
        else if (TextUtils.isEmpty(this.backImageUrl)){
            Toaster.showToast("请上传身份证反面照片", this);
        }
        else{
            Intent intent = new Intent(this, SelectInsurance.class);
            intent.putExtra("car_id", this.carId);
            intent.putExtra("city", this.city);
            intent.putExtra("store", this.store);
            intent.putExtra("insurance", this.insuranceId);
            intent.putExtra("owner", this.etRealName.getText().toString());
            intent.putExtra("owner_id", this.etIdCard.getText().toString());
            intent.putExtra("owner_mobile", this.etPhone.getText().toString());
            intent.putExtra("owner_image", this.frontImageUrl);
            intent.putExtra("owner_image_opposite", this.backImageUrl);
            // Started for result so that a RESULT_OK from the insurance screen can close this
            // screen too.
            startActivityForResult(intent, REQUEST_INSURANCE);
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        // Closing the sheet on pause keeps it from staying open while the camera, the gallery or
        // another screen is in front.
        if (actionSheet != null){
            actionSheet.dismiss();
        }
    }

    /**
     * Reuses one dialog while it is shown; it is not cancelable, so only hideProgress removes it.
     */
    public void showProgress(String message){
        if(progressDialog == null){
            progressDialog = new ProgressDialog(this);
        }

        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void hideProgress(){
        if(progressDialog != null){
            progressDialog.dismiss();
            // Dropping the reference makes the next showProgress build a fresh dialog.
            progressDialog = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode){
            case REQUEST_CAMERA:
                // the camera was left without a photo, the empty file is not read
                if (resultCode != RESULT_OK) {
                    break;
                }
                if(isFront) {
                    // Decodes the captured file and saves the bitmap under a newly generated name;
                    // from here on frontPath points to that copy, which is the file shown and
                    // uploaded.
                    Bitmap frontBitmap = ImageUtils.decodeBitmap(frontPath, -1, 600);
                    frontPath = ImageUtils.saveBitmap(frontBitmap, ImageUtils.generateFileName(appContext, "JPEG_", "_", ".jpg"));
                    // If saving fails the path is null or empty, so the hint stays visible and
                    // uploadImage sends nothing for this side.
                    if (frontPath != null && frontPath.length() > 0) {
                        tvFrontHint.setVisibility(View.GONE);
                        frontImage.setVisibility(View.VISIBLE);
                        frontImage.setImageURI(Uri.parse("file://" + frontPath));
                    }
                    // uploadImage reads the saved file by its path, so the bitmap can be recycled
                    // right after the call.
                    uploadImage(isFront);
                    if (frontBitmap != null && !frontBitmap.isRecycled()) {
                        frontBitmap.recycle();	// allow GC to free its memory
                    }
                }
                else {
                    // Same steps as the front side, writing to backPath and the back views.
                    Bitmap backBitmap = ImageUtils.decodeBitmap(backPath, -1, 600);
                    backPath = ImageUtils.saveBitmap(backBitmap, ImageUtils.generateFileName(appContext, "JPEG_", "_", ".jpg"));
                    if (backPath != null && backPath.length() > 0) {
                        tvBackHint.setVisibility(View.GONE);
                        backImage.setVisibility(View.VISIBLE);
                        backImage.setImageURI(Uri.parse("file://" + backPath));
                    }
                    uploadImage(isFront);
                    if (backBitmap != null && !backBitmap.isRecycled()) {
                        backBitmap.recycle();	// allow GC to free its memory
                    }
                }
                break;
            case REQUEST_GALLERY:
                // picking was cancelled, nothing to read
                if (resultCode != RESULT_OK || data == null) {
                    break;
                }
                if(isFront) {
                    // The picked Uri is first turned into a file path, then decoded and saved
                    // again like a camera photo, so the upload always sends the saved copy rather
                    // than the picked file.
                    frontPath = ImageUtils.getPathFromUri(data.getData(), appContext);
                    Bitmap frontBitmap = ImageUtils.decodeBitmap(frontPath, -1, 600);
                    frontPath = ImageUtils.saveBitmap(frontBitmap, ImageUtils.generateFileName(appContext, "JPEG_", "_", ".jpg"));
                    if (frontPath != null && frontPath.length() > 0) {
                        tvFrontHint.setVisibility(View.GONE);
                        frontImage.setVisibility(View.VISIBLE);
                        frontImage.setImageURI(Uri.parse("file://" + frontPath));
                    }
                    uploadImage(isFront);
                    if (frontBitmap != null && !frontBitmap.isRecycled()) {
                        frontBitmap.recycle();	// allow GC to free its memory
                    }
                }
                else {
                    backPath = ImageUtils.getPathFromUri(data.getData(), appContext);
                    Bitmap backBitmap = ImageUtils.decodeBitmap(backPath, -1, 600);
                    backPath = ImageUtils.saveBitmap(backBitmap, ImageUtils.generateFileName(appContext, "JPEG_", "_", ".jpg"));
                    if (backPath != null && backPath.length() > 0) {
                        tvBackHint.setVisibility(View.GONE);
                        backImage.setVisibility(View.VISIBLE);
                        backImage.setImageURI(Uri.parse("file://" + backPath));
                    }
                    uploadImage(isFront);
                    if (backBitmap != null && !backBitmap.isRecycled()) {
                        backBitmap.recycle();	// allow GC to free its memory
                    }
                }
                break;
            case REQUEST_INSURANCE:
                // Only a confirmed result closes this screen; a cancel brings the user back here
                // with the form unchanged.
                if(resultCode == RESULT_OK){
                    this.setResult(RESULT_OK, new Intent());
                    this.finish();
                }
                break;
        }
    }

    /**
     * Uploads the current file for one side. The front flag is fixed at call time, so the reply
     * updates the side that was sent even if isFront changes while the upload runs.
     */
    public void uploadImage(final boolean front){
        // 上传图片
        String filePath = "";
        if(front)
            filePath = this.frontPath;
        else
            filePath = this.backPath;

        // A null or empty path means there is no file, so nothing is sent and the stored address
        // stays as it was.
        if (filePath != null && filePath.length() > 0){
            showProgress("图片正在上传");
            // the side has no address again until this upload succeeds
            if(front)
                this.frontImageUrl = "";
            else
                this.backImageUrl = "";
            ImageApi uploader = new ImageApi(appContext);
            uploader.uploadImage(filePath, new ApiResponse() {
                @Override
                public ApiResponse parse() throws JSONException {
                    JSONObject writeResult = getJsonObject();

                    // Only a reply with success true and an image field counts; any other reply
                    // leaves this side's address empty, so submitForm keeps blocking.
                    if(writeResult.has("success") && writeResult.getBoolean("success") && writeResult.has("image")){
                        if(front)
                            HostInfo.this.frontImageUrl = writeResult.getString("image");
                        else
                            HostInfo.this.backImageUrl = writeResult.getString("image");

                        HostInfo.this.hideProgress();
                        Toaster.showToast("图片上传成功", HostInfo.this.appContext);
                    }
                    else{
                        HostInfo.this.hideProgress();
                        Toaster.showToast("图片上传失败", HostInfo.this.appContext);
                    }

                    return null;
                }

                @Override
                public ApiResponse parseError() {
                    HostInfo.this.hideProgress();
                    // On an error reply the toast shows the decoded x-api-message header.
                    Toaster.showToast(AppUtils.decodeParam(getHeader("x-api-message")), HostInfo.this.appContext);
                    return null;
                }
            });
        }
    }

}
