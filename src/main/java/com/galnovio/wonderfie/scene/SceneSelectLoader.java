/*
 * Loads the scene picker data off the UI thread: built-in scenes followed by downloaded templates
 * of type 1, plus the position of the scene passed in the load options. The result is a map with
 * the combined list under "list" and that position under "index".
 */
package com.galnovio.wonderfie.scene;

import android.app.Activity;

import com.galnovio.wonderfie.loader.AsyncLoader;
import com.galnovio.wonderfie.loader.LoadOptions;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.source.scene.Scene;
import com.galnovio.wonderfie.source.scene.SceneCatalog;
import com.galnovio.wonderfie.storage.DownloadDao;
import com.galnovio.wonderfie.template.object.TemplateObject;

import java.util.HashMap;
import java.util.List;

public class SceneSelectLoader extends AsyncLoader {

    public SceneSelectLoader(Activity activity) {
        super(activity);
    }

    @Override
    public LoadResult createResult(int loaderId, LoadOptions loadOptions) {
        switch (loaderId) {
            case 2014101301: {
                List<Object> scenes = SceneCatalog.loadScenes();
                DownloadDao dao = new DownloadDao();
                List<TemplateObject> downloadList = dao.listByType(1);
                scenes.addAll(downloadList);
                // The payload is cast to Scene, so it must be a Scene or null.
                TemplateObject cur = (Scene)loadOptions.getPayload();

                // The index is -1 when no current scene was given, and it stays 0 when no scanned
                // entry shares that scene's seq.
                int index = 0;
                if(cur!=null){
                    for(int i =1;i<scenes.size();i++){
                        TemplateObject scene = (Scene)scenes.get(i);
                        if(cur.getSeq()==scene.getSeq()){
                            index = i;
                            break;
                        }
                    }
                }else{
                    index=-1;
                }

                HashMap<String,Object> ret = new HashMap<>();
                ret.put("list",scenes);
                ret.put("index",index);
                return new LoadResult(ret);
            }
            default:
                // Any other loader id yields no result.
                return null;
        }
    }

}
