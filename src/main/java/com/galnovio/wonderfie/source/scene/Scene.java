/*
 * Holds one scene template: a thumbnail, a background image and an optional front image, plus shop
 * data such as price, file size and image positions. Local scenes keep drawable resource ids as
 * Integer in the three image fields. Remote scenes filled by parseData keep Strings there instead.
 * The type field decides which form each method expects. Scenes travel between screens as
 * Parcelables, with type written before the images so the reader can pick the right form.
 */
package com.galnovio.wonderfie.source.scene;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

import com.nostra13.universalimageloader.core.assist.ImageSize;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.image.BitmapUtils;
import com.galnovio.wonderfie.image.FileStorage;
import com.galnovio.wonderfie.image.ImageLoader;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.object.ImagePosition;
import com.galnovio.wonderfie.template.object.TemplateObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class Scene extends TemplateObject implements Parcelable{

    int categorySeq;
    long fsize;
    String desc;
    float price;
    String added;
    int key;
    /**
     * Holds an Integer resource id for local scenes or a String for remote ones; both constructors
     * start it at Integer 0.
     */
    Object thumb;
    Object imgFront;
    Object imgBg;
    boolean coverYn;

    /**
     * Image placements parsed from the row's position string, or read back from a parcel.
     */
    List<ImagePosition> position;

    /**
     * Shared values: op is sent with list loads, plugin is passed to the download query, and kSeq
     * is the JSON key read into seq.
     */
    public static String op = "sceneList";
    public static String plugin = "wftpl";
    public static String kSeq = "SceneSeq";

    /**
     * Starts the images at Integer 0, so a local scene built without a front image carries the
     * empty marker that the bitmap getters check.
     */
    public Scene(){
      thumb = 0;
      imgFront = 0;
      imgBg = 0;
    }

    public int getCategorySeq() {
        return categorySeq;
    }

    public void setCategorySeq(int val) {
        this.categorySeq = val;
    }

    public List<ImagePosition> getPosition() {
        return position;
    }

    public void setPosition(List<ImagePosition> position) {
        this.position = position;
    }

    public boolean isCoverYn() {
        return coverYn;
    }

    public void setCoverYn(boolean coverYn) {
        this.coverYn = coverYn;
    }

    public long getFsize(){
        return this.fsize;
    }

    public void setFsize(long fsize){
        this.fsize = fsize;
    }

    public void setAdded(String added){
        this.added = added;
    }

    public String getAdded(){
        return this.added;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public int getKey(){
        return this.key;
    }

    public void setKey(int val){
        this.key = val;
    }

    @Override
    public int getTempType() {
        return 1;
    }

    @Override
    public String getTempTypeName(){
        return "scene";
    }

    public void setThumb(Object val){
        this.thumb = val;
    }

    public void setImg_front(Object val){
        this.imgFront = val;
    }

    public void setImg_bg(Object val){
        this.imgBg = val;
    }

    public Object getThumb() {
        return thumb;
    }

    public Object getImg_front() {
        return imgFront;
    }

    public Object getImg_bg() {
        return imgBg;
    }

    /**
     * Only local scenes get the empty check; a remote scene passes its string straight to the
     * loader, even when it is empty.
     */
    public Bitmap getFrontBitmap(ImageLoader loader, int width, int height){

        // type 1 scenes hold drawable resource ids; 0 means no image
        if(type == TYPE_LOCAL){
            Object resId = this.imgFront;
            if(resId == null || resId.equals(0)){
                return null;
            }
        }
        return loader.loadBitmapFromSource(this.imgFront, new ImageSize(width, height));
    }

    /**
     * Same rule as getFrontBitmap, applied to the background image.
     */
    public Bitmap getBgBitmap(ImageLoader loader, int width, int height){

        if(type == TYPE_LOCAL) {
            Object resId = this.imgBg;
            if (resId == null || resId.equals(0)) {
                return null;
            }
        }
        return loader.loadBitmapFromSource(this.imgBg, new ImageSize(width, height));
    }

    /**
     * Each field falls back to a default when its key is missing. The three image fields become
     * Strings here, so parsed scenes use the remote form. A CoverYn of 1 gives true; any other
     * number gives false.
     */
    @Override
    public void parseData(){

        key = JsonUtils.getInt(rowData, "key", 0);
        seq = JsonUtils.getInt(rowData, kSeq, 0);
        categorySeq = JsonUtils.getInt(rowData, "CategorySeq", 0);
        name = JsonUtils.getString(rowData, "name", "");
        desc  = JsonUtils.getString(rowData, "desc", "");
        price  = JsonUtils.getFloat(rowData, "price", 0F);
        thumb  = JsonUtils.getString(rowData, "img", "");
        imgFront  = JsonUtils.getString(rowData, "img_front", "");
        imgBg  = JsonUtils.getString(rowData, "img_bg", "");
        added = JsonUtils.getString(rowData, "added", "");
        fsize = JsonUtils.getLong(rowData, "fsize", 0L);
        coverYn = JsonUtils.getInt(rowData, "CoverYn", 0) == 1;
        String positionStr = JsonUtils.getString(rowData, "position", "");
        this.position =  parseImagePostion(positionStr);
    }

    /**
     * Lists the background image, then the front image; TemplateGridAdapter passes this list as
     * the download's file names.
     */
    public List<String> getDownloadImages(){

        List<String> ret = new ArrayList<>();
        ret.add(imgBg.toString());
        ret.add(imgFront.toString());
        return ret;
    }

    /**
     * Downloads go to the portrait temp directory, the same directory getOptions searches for the
     * cached front image.
     */
    @Override
    public String dlBasePath() {
        return FileStorage.portraitTempDir();
    }

    /**
     * Returns only the front image's bounds. For local scenes, inJustDecodeBounds fills outWidth
     * and outHeight without decoding pixels. For remote scenes, the bounds come from the cached
     * front image file, and the method returns null when that file is missing.
     */
    public BitmapFactory.Options getOptions(){
       if(type == TYPE_LOCAL){
            // imgFront must be an Integer here; a local scene without a front image gives resource
            // id 0.
            int resId = (Integer) imgFront;
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(WFApp.getInstance().getResources(), resId, o);
            return o;
        }
       else {
            File sceneImage = new File(FileStorage.getUrlCachePath(FileStorage.portraitTempDir(), (String)imgFront));
            try {
                return BitmapUtils.readImageBounds(sceneImage);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static final Creator<Scene> CREATOR = new Creator<Scene>() {
        @Override
        public Scene createFromParcel(Parcel parcel) {
            return new Scene(parcel);
        }

        @Override
        public Scene[] newArray(int i) {
            return new Scene[i];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order must match the parcel constructor exactly. type is written before the images
     * because the reader needs it to choose between ints and strings. A local scene's three image
     * fields must all be Integers for the casts to succeed.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flag) {
        parcel.writeInt(key);
        parcel.writeInt(type);
        parcel.writeInt(seq);
        parcel.writeInt(categorySeq);
        parcel.writeString(name);

        if(type == TYPE_LOCAL){
            parcel.writeInt((Integer) thumb);
            parcel.writeInt((Integer) imgBg);
            parcel.writeInt((Integer) imgFront);
        }
        else {
            // String.valueOf writes a null image as the text "null".
            parcel.writeString(String.valueOf(thumb));
            parcel.writeString(String.valueOf(imgBg));
            parcel.writeString(String.valueOf(imgFront));
        }

        parcel.writeLong(fsize);
        parcel.writeList(position);
        parcel.writeString(desc);
        parcel.writeFloat(price);
        parcel.writeString(added);
        parcel.writeInt(coverYn ? 1 : 0);
    }

    /**
     * Reads in writeToParcel's order. The images are preset to Integer 0, then replaced in the
     * form chosen by the type just read.
     */
    private Scene(Parcel parcel){
        thumb = 0;
        imgFront = 0;
        imgBg = 0;
        key = parcel.readInt();
        type  = parcel.readInt();
        seq = parcel.readInt();
        categorySeq = parcel.readInt();
        name = parcel.readString();
        if(type == TYPE_LOCAL){
            thumb  = parcel.readInt();
            imgBg = parcel.readInt();
            imgFront = parcel.readInt();
        }
        else {
            thumb  = parcel.readString();
            imgBg = parcel.readString();
            imgFront = parcel.readString();
        }
        fsize = parcel.readLong();
        // readList appends to the list it is given, so a fresh list is made first; the class
        // loader lets the entries be rebuilt.
        position = new ArrayList();
        parcel.readList(position, Scene.class.getClassLoader());
        desc  = parcel.readString();
        price  = parcel.readFloat();
        added = parcel.readString();
        coverYn = (parcel.readInt() == 1);
    }
}
