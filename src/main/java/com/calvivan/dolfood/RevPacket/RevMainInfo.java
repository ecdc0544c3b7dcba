/*
 * Gson model of a nested reply. data holds appendurl plus a Navigation block and a DrawerInfo
 * block, and DrawerInfo in turn holds an SNSUrl block and four lists of ItemInfo entries. Every
 * leaf is a String, including cartcount and islogin, so callers must parse or compare any numeric
 * or flag value themselves. A key missing from the JSON leaves its field null.
 */
package com.calvivan.dolfood.RevPacket;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RevMainInfo extends RevBase {
    @SerializedName("data")
    public Data data;

    public class Data {
        @SerializedName("appendurl")
        public String appendurl;
        @SerializedName("navigation")
        public Navigation navigation;
        @SerializedName("drawerInfo")
        public DrawerInfo drawerInfo;
    }

    public class Navigation {
        @SerializedName("homeurl")
        public String homeurl;
        @SerializedName("searchurl")
        public String searchurl;
        @SerializedName("likeurl")
        public String likeurl;
        @SerializedName("carturl")
        public String carturl;
        @SerializedName("cartcount")
        public String cartcount;
    }

    public class DrawerInfo {
        @SerializedName("islogin")
        public String islogin;
        @SerializedName("loginurl")
        public String loginurl;
        @SerializedName("joinurl")
        public String joinurl;
        @SerializedName("customername")
        public String customername;
        /**
         * topinfo, lstnotice, bottominfo and lstcategory all use the ItemInfo element type, and
         * each stays null when its key is absent, so check before iterating.
         */
        @SerializedName("topinfo")
        public List<ItemInfo> topinfo;
        @SerializedName("customercenterurl")
        public String customercenterurl;
        @SerializedName("companyinfourl")
        public String companyinfourl;
        @SerializedName("snsurl")
        public SNSUrl snsurl;
        @SerializedName("lstnotice")
        public List<ItemInfo> lstnotice;
        @SerializedName("bottominfo")
        public List<ItemInfo> bottominfo;
        @SerializedName("fontfileurl")
        public String fontfileurl;
        @SerializedName("lstcategory")
        public List<ItemInfo> lstcategory;
    }

    public class SNSUrl {
        @SerializedName("facebook")
        public String facebook;
        @SerializedName("insta")
        public String insta;
        @SerializedName("kakaotalk")
        public String kakaotalk;
        @SerializedName("youtube")
        public String youtube;
    }

    /**
     * One entry of a drawer list: a title, an icon string and the link it points to.
     */
    public class ItemInfo {
        @SerializedName("title")
        public String title;
        @SerializedName("icon")
        public String icon;
        @SerializedName("linkurl")
        public String linkurl;
    }
}
