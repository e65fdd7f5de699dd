/*
 * Converts JSON text from the server into lists and maps of strings, or into CollectObject and
 * AuthorItemObject instances. Each method parses its own input and shares no state with the
 * others. The methods differ in how far malformed input gets. Some stop at the first missing key
 * and return what they have built so far, while parseTagsDetail and parseCommends skip a bad
 * element and continue. Every method catches JSON errors itself, so bad input yields an empty or
 * partial result instead of an exception.
 */
package com.dormetro.xiaohua.util;

import android.text.TextUtils;
import android.util.Log;

import com.dormetro.xiaohua.activity.view.AuthorItemObject;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * json解析帮助类
 *
 */
public class JsonUtils {
    static String TAG = "JsonUtils";

    /**
     * Reads at most the first five entries of a top-level array into maps with "count" and
     * "content": an array of 8 gives 5 maps, and an array of 3 gives 3. A missing key ends the
     * loop but keeps the maps added before it.
     */
    public static ArrayList<HashMap<String, String>> parseTags(String jsons) {
        ArrayList<HashMap<String, String>> tags = new ArrayList<HashMap<String, String>>();
        try {
            JSONArray array = new JSONArray(jsons);
            int len = 5;
            if (array.length() >= 5) {
                len = 5;
            } else {
                len = array.length();
            }
            for (int i = 0; i < len; i++) {
                JSONObject obj = array.getJSONObject(i);
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("count", obj.getString("count"));
                map.put("content", obj.getString("content"));
                tags.add(map);

            }
        } catch (JSONException e) {
            Log.i(TAG, "parseTags " + e.getMessage());
        }
        return tags;
    }

    /**
     * Builds one CollectObject per element of the "list" array. Each element has its own try, so
     * an element that lacks a required key or has badly escaped text is skipped while the rest are
     * still parsed. Input that is not an object, or that has no "list", gives an empty list.
     */
    public static ArrayList<CollectObject> parseTagsDetail(String jsons) {
        ArrayList<CollectObject> mlist = new ArrayList<CollectObject>();
        JSONObject json = null;
        try {
            json = new JSONObject(jsons);
        } catch (JSONException e) {
        }
        JSONArray array = null;
        if (json != null && json.has("list")) {
            try {
                array = json.getJSONArray("list");
            } catch (JSONException e) {

            }

            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    try {
                        CollectObject obj = new CollectObject();
                        JSONObject tempObject = array.getJSONObject(i);

                        obj.setWid(tempObject.getString("id"));
                        obj.setMid(tempObject.getString("mid"));

                        String txt = tempObject.getString("text");
                        if (!TextUtils.isEmpty(txt)) {
                            // The text arrives percent-encoded and is decoded as UTF-8; a
                            // malformed escape throws, and the generic catch then drops the
                            // element.
                            txt = URLDecoder.decode(txt, "utf-8");
                            obj.setContent(txt);
                        } else {
                            obj.setContent("");
                        }



                        // The image URL is rewritten by its suffix. When is_gif is "0",
                        // "abc_2.jpg" becomes "abc_6.jpg"; otherwise "abc_2.gif" becomes
                        // "abc_a_5.jpg". A URL without the matching suffix is kept unchanged.
                        String img = tempObject.getString("image2");
                        if ("0".equals(tempObject.getString("is_gif"))) {
                            img = img.replace("_2.jpg", "_6.jpg");
                            obj.setImgUrl(img);
                        } else {
                            img = img.replace("_2.gif", "_a_5.jpg");
                            obj.setImgUrl(img);
                        }

                        obj.setAddtime(tempObject.getString("passtime"));
                        obj.setName(tempObject.getString("name"));

                        // width, height, favourite and love must be numbers or numeric strings;
                        // any other value drops the element.
                        obj.setWidth(tempObject.getInt("width"));
                        obj.setHeight(tempObject.getInt("height"));
                        obj.setWerbo(tempObject.getString("url"));
                        obj.setUid(tempObject.getString("uid"));
                        obj.setType(tempObject.getString("type"));
                        obj.setRepost(tempObject.getString("repost"));
                        obj.setComment(tempObject.getString("comment"));
                        obj.setFavorite(tempObject.getInt("favourite"));
                        obj.setLove(tempObject.getInt("love"));
                        obj.setIs_gif(tempObject.getString("is_gif"));
                        obj.setProfile(tempObject.getString("profile_image"));
                        // Ad fields are set only when "adsense" has a non-empty "url", and in that
                        // case "url_type" is also required or the whole element is dropped. Every
                        // other path marks the item as not an ad.
                        if (tempObject.has("adsense")) {
                            JSONObject object = tempObject.getJSONObject("adsense");
                            if (!TextUtils.isEmpty(object.getString("url"))) {
                                boolean isAd = SisterUtil.isContains(object.getString("url"));
                                obj.setIs_ad(isAd);
                                obj.setAd_url(object.getString("url"));
                                obj.setAd_type(object.getString("url_type"));
                            } else {
                                obj.setIs_ad(false);
                            }
                        } else {
                            obj.setIs_ad(false);
                        }

                        mlist.add(obj);
                    } catch (JSONException e) {
                        Log.e(TAG, "parseTags " + e.getMessage());
                    } catch (Exception e) {
                        Log.e(TAG, "exception " + e.getMessage());
                    }
                }
            }
        }

        return mlist;

    }

    /**
     * Copies "result" and "count" only when present, so callers must handle either key being
     * absent; invalid JSON gives an empty map.
     */
    public static HashMap<String, String> parseCommendResult(String jsons) {
        HashMap<String, String> map = new HashMap<String, String>();
        try {
            JSONObject json = new JSONObject(jsons);
            if (json.has("result"))
                map.put("result", json.getString("result"));
            if (json.has("count"))
                map.put("count", json.getString("count"));
        } catch (JSONException e) {
        }

        return map;
    }

    /**
     * Maps each element of "data" to content, ctime, profile_image and username. An element is
     * kept only if it has a non-empty "user" object that contains both "profile_image" and
     * "username". A missing "content" leaves out both content and ctime, and a missing "ctime"
     * leaves out only ctime, but neither drops the entry.
     */
    public static ArrayList<HashMap<String, String>> parseCommends(String jsons) {
        ArrayList<HashMap<String, String>> mlist = new ArrayList<HashMap<String, String>>();
        JSONObject json = null;
        try {
            json = new JSONObject(jsons);
        } catch (JSONException e) {
            Log.i(TAG, "parseTags " + e.getMessage());
        }

        if (json != null && json.has("data")) {
            JSONArray sarray = null;
            try {
                sarray = json.getJSONArray("data");
            } catch (JSONException e) {
            }

            if (sarray != null) {
                for (int i = 0; i < sarray.length(); i++) {
                    JSONObject obj = null;
                    try {
                        obj = sarray.getJSONObject(i);
                    } catch (JSONException e) {
                    }

                    if (obj != null) {
                        HashMap<String, String> temp = null;
                        try {
                            temp = new HashMap<String, String>();
                            temp.put("content", obj.getString("content"));
                            temp.put("ctime", obj.getString("ctime"));
                        } catch (JSONException e) {
                        }

                        JSONObject userobject = null;
                        try {
                            userobject = obj.getJSONObject("user");
                        } catch (JSONException e) {
                        }

                        try {
                            if (userobject != null && userobject.length() > 0) {
                                if (TextUtils.isEmpty(userobject.getString("profile_image"))) {
                                    // An empty image is replaced by "default" followed by a random
                                    // double in [0, 1000), such as "default417.28...", so such
                                    // entries get differing placeholder strings.
                                    double num = Math.random() * 1000;
                                    temp.put("profile_image", "default" + num);
                                } else {
                                    temp.put("profile_image", userobject.getString("profile_image"));
                                }
                                // username is read after profile_image has been stored; if it is
                                // missing, the exception skips mlist.add and the entry is dropped.
                                temp.put("username", userobject.getString("username"));
                                mlist.add(temp);
                            }
                        } catch (JSONException e) {
                        }
                    }
                }
            }
        }

        return mlist;
    }

    /**
     * Works like parseTags but reads every entry, and also copies "img" when it is present.
     */
    public static ArrayList<HashMap<String, String>> parseTag(String jsons) {
        ArrayList<HashMap<String, String>> tags = new ArrayList<HashMap<String, String>>();
        try {
            JSONArray array = new JSONArray(jsons);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("count", obj.getString("count"));
                map.put("content", obj.getString("content"));
                if (obj.has("img"))
                    map.put("img", obj.getString("img"));
                tags.add(map);

            }
        } catch (JSONException e) {
            Log.i(TAG, "parseTags " + e.getMessage());
        }
        return tags;
    }

    /**
     * The five keys read first are required: if one is missing, parsing stops and every later key
     * is left out, including the optional ones. Optional keys are copied only when present, and
     * "star_sign" is stored under "astro".
     */
    public static HashMap<String, String> parseUser(String jsons) {
        HashMap<String, String> map = new HashMap<String, String>();
        try {
            JSONObject json = new JSONObject(jsons);

            map.put("id", json.getString("id"));
            map.put("username", json.getString("username"));
            map.put("sex", json.getString("sex"));
            map.put("image", json.getString("profile_image"));
            map.put("description", json.getString("description"));

            if (json.has("grade"))
                map.put("grade", json.getString("grade"));

            if (json.has("email"))
                map.put("email", json.getString("email"));
            if (json.has("phone"))
                map.put("phone", json.getString("phone"));

            if (json.has("star_sign"))
                map.put("astro", json.getString("star_sign"));

            if (json.has("birthday"))
                map.put("birthday", json.getString("birthday"));

            if (json.has("weibo_uid"))
                map.put("weibo_uid", json.getString("weibo_uid"));

            if (json.has("weibo_token"))
                map.put("weibo_token", json.getString("weibo_token"));

            if (json.has("qq_uid"))
                map.put("qq_uid", json.getString("qq_uid"));

            if (json.has("qq_token"))
                map.put("qq_token", json.getString("qq_token"));
        } catch (JSONException e) {
            Log.i(TAG, "parseTags " + e.getMessage());
        }
        return map;
    }

    /**
     * All five keys are required; parsing stops at the first missing one and keeps the keys
     * already stored.
     */
    public static HashMap<String, String> parseWeibo(String jsons) {
        HashMap<String, String> map = new HashMap<String, String>();
        try {
            JSONObject json = new JSONObject(jsons);
            map.put("id", json.getString("id"));
            map.put("weibo_uid", json.getString("weibo_uid"));
            map.put("weibo_token", json.getString("weibo_token"));
            map.put("qq_uid", json.getString("qq_uid"));
            map.put("qq_token", json.getString("qq_token"));
        } catch (JSONException e) {
            Log.i(TAG, "parseTags " + e.getMessage());
        }
        return map;
    }

    /**
     * Returns data.name, or "" when "data" is absent or the input is invalid.
     */
    public static String parseQuser(String jsons) {
        String str = "";
        try {
            JSONObject json = new JSONObject(jsons);
            if (json.has("data")) {
                JSONObject object = json.getJSONObject("data");
                str = object.getString("name");
            }
        } catch (JSONException e) {
            Log.i(TAG, "parseTags " + e.getMessage());
        }
        return str;
    }

    /**
     * Builds one map per "list" element, replacing "/50/" with "/180/" in the profile image URL,
     * so ".../50/a.jpg" becomes ".../180/a.jpg". A bad element ends the loop and keeps the earlier
     * maps.
     */
    public static ArrayList<HashMap<String, String>> parseAuthorList(String result) {
        ArrayList<HashMap<String, String>> authorlist = new ArrayList<HashMap<String, String>>();

        try {
            JSONObject obj = new JSONObject(result);
            if (obj.has("list")) {
                JSONArray jsarray = obj.getJSONArray("list");
                for (int i = 0; i < jsarray.length(); i++) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    JSONObject jsobj = jsarray.getJSONObject(i);
                    map.put("number", jsobj.getString("number"));
                    map.put("uid", jsobj.getString("uid"));
                    map.put("name", jsobj.getString("name"));
                    String p_img = jsobj.getString("profile_image");
                    String n_img = p_img.replace("/50/", "/180/");
                    map.put("image", n_img);
                    map.put("type", jsobj.getString("type"));
                    authorlist.add(map);
                }
            }
        } catch (JSONException e) {

        }
        return authorlist;
    }

    /**
     * Packs the "list" entries three to an AuthorItemObject, filling slots 1, 2 and 3 in order.
     */
    public static ArrayList<AuthorItemObject> parseAuthorList1(String result) {
        ArrayList<AuthorItemObject> authorlist = new ArrayList<AuthorItemObject>();
        try {
            JSONObject obj = new JSONObject(result);
            if (obj.has("list")) {
                JSONArray jsarray = obj.getJSONArray("list");
                AuthorItemObject item = null;
                int index = 1;
                for (int i = 0; i < jsarray.length(); i++) {
                    // A new item starts at i = 0 and at every multiple of 3; at each multiple of 3
                    // the full previous item is stored and the slot resets to 1. With 7 entries,
                    // the items hold entries 0-2, 3-5 and 6, and the last has only slot 1 set.
                    if (i == 0) {
                        item = new AuthorItemObject();
                    } else if (i % 3 == 0) {
                        authorlist.add(item);
                        item = new AuthorItemObject();
                        index = 1;
                    }

                    JSONObject jsobj = jsarray.getJSONObject(i);
                    if (index == 1) {
                        item.setNumber1(jsobj.getString("number"));
                        item.setName1(jsobj.getString("name"));
                        String p_img = jsobj.getString("profile_image");
                        String n_img = p_img.replace("/50/", "/180/");
                        item.setImage1(n_img);
                        item.setUid1(jsobj.getString("uid"));
                        index++;
                    } else if (index == 2) {
                        item.setNumber2(jsobj.getString("number"));
                        item.setName2(jsobj.getString("name"));
                        String p_img = jsobj.getString("profile_image");
                        String n_img = p_img.replace("/50/", "/180/");
                        item.setImage2(n_img);
                        item.setUid2(jsobj.getString("uid"));
                        index++;
                    } else if (index == 3) {
                        item.setNumber3(jsobj.getString("number"));
                        item.setName3(jsobj.getString("name"));
                        String p_img = jsobj.getString("profile_image");
                        String n_img = p_img.replace("/50/", "/180/");
                        item.setImage3(n_img);
                        item.setUid3(jsobj.getString("uid"));
                        index++;
                    }

                    // The final item is stored after the last entry whether or not all three slots
                    // are filled. An empty list stores nothing, and a parse error leaves the
                    // current item out.
                    if (i == jsarray.length() - 1) {
                        authorlist.add(item);
                    }

                }
            }
        } catch (JSONException e) {

        }
        return authorlist;
    }

    /**
     * Expects a top-level array in which each entry needs name, url, version, logo and
     * description; the first incomplete entry ends the list.
     */
    public static ArrayList<HashMap<String, String>> parseRecomends(String result) {
        ArrayList<HashMap<String, String>> recomendlist = new ArrayList<HashMap<String, String>>();

        try {
            JSONArray jsarray = new JSONArray(result);
            for (int i = 0; i < jsarray.length(); i++) {
                HashMap<String, String> map = new HashMap<String, String>();
                JSONObject jsobj = jsarray.getJSONObject(i);
                map.put("name", jsobj.getString("name"));
                map.put("url", jsobj.getString("url"));
                map.put("version", jsobj.getString("version"));
                map.put("logo", jsobj.getString("logo"));
                map.put("description", jsobj.getString("description"));
                recomendlist.add(map);
            }
        } catch (JSONException e) {

        }
        return recomendlist;
    }
}
