/*
 * Builds the list of built-in local scenes: a blank scene first, then one per entry of the scene
 * asset file, with drawable names mapped to resource ids. If the asset is not valid JSON, the list
 * holds only the blank scene. If a row lacks a key, the scenes built before that row are kept and
 * the rest are skipped.
 */
package com.galnovio.wonderfie.source.scene;

import android.text.TextUtils;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.image.AssetReader;
import com.galnovio.wonderfie.template.object.TemplateObject;
import com.galnovio.wonderfiesource.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SceneCatalog {

    public SceneCatalog(){

    }

    /**
     * seq is the negated background resource id; for example, id 42 gives seq -42. A frontId of 0
     * or less leaves imgFront at Integer 0, meaning no front image.
     */
    private static Scene createScene(int coverResid, int bgResid, int frontId){
        Scene scene = new Scene();
        scene.setSeq(-bgResid);
        scene.setThumb(coverResid);
        scene.setImg_bg(bgResid);
        if(frontId > 0){
            scene.setImg_front(frontId);
        }
        scene.setType(TemplateObject.TYPE_LOCAL);
        return scene;
    }

    public static Scene blankScene(){
        return SceneCatalog.createScene(R.drawable.blank_1_s,
                R.drawable.blank_1,
                -1);
    }

    public static List<Object> loadScenes() {
        List<Object> items = new ArrayList<Object>();

        items.add(blankScene());

        String content = AssetReader.readAsset("scene");

        try {
            JSONArray array = new JSONArray(content);
            int len = array.length();

            for(int i = 0; i < len; i++){
                JSONObject row = array.getJSONObject(i);
                int coverResid = WFApp.getInstance().getResourceId("drawable", row.getString("thumb"));
                int bgId = WFApp.getInstance().getResourceId("drawable", row.getString("img_bg"));
                String frontImg = row.getString("img_front");
                // -1 stands for an empty img_front name, so createScene keeps imgFront at 0.
                int frontId = -1;
                if(!TextUtils.isEmpty(frontImg)){
                    frontId = WFApp.getInstance().getResourceId("drawable", frontImg);
                }

                Scene scene = createScene(coverResid, bgId, frontId);
                items.add(scene);
            }
        }
        catch (JSONException e){
            e.printStackTrace();
        }

        return items;
    }
}
