package com.lordavia.djmixer.entiy;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;

/**
 * A named list of Audio and VideoInfo items, saved by AudioGroupDao and handed to the decks as JSON.
 */
public class AudioGroup {
    private int id;
    private String group_name;
    private List<Object> audiolists;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getGroup_name() {
        return group_name;
    }

    public void setGroup_name(String group_name) {
        this.group_name = group_name;
    }

    /**
     * Items parsed from JSON arrive as maps: each is turned back into a VideoInfo (it has
     * "filepath") or an Audio, in place, so every call returns the same list.
     */
    public List<Object> getAudiolists() {
        if (audiolists != null) {
            for (int i = 0; i < audiolists.size(); i++) {
                Object item = audiolists.get(i);
                if (item instanceof Map) {
                    Class<?> type = ((Map) item).containsKey("filepath") ? VideoInfo.class : Audio.class;
                    audiolists.set(i, JSON.parseObject(JSON.toJSONString(item), type));
                }
            }
        }
        return audiolists;
    }

    public void setAudiolists(List<Object> audiolists) {
        this.audiolists = audiolists;
    }
}
