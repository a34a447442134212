/*
 * Slices fixed-width character fields out of an eKey string. The fields are a 32-character device
 * key, two 11-character identities, a card number, a one-character field and a trailing tag; the
 * last three sit at offsets that depend on whether the string is 68 or 74 characters long. Each
 * field getter returns "" for a null eKey, and with isEncode true it slices the string returned by
 * getDecodeEkey instead of the input.
 */
package com.synotor.sdk;

class Ekey {
    private static final int dev_key_pos = 0;
    private static final int dev_key_len = 32;
    private static final int user_identity_pos = 32;
    private static final int send_phone_len = 11;
    private static final int res_identity_pos = 43;
    private static final int rec_phone_len = 11;
    /**
     * Layout for a 68-character eKey: card number at 54-63, the one-character field at 64, and a
     * three-character tag at 65-67.
     */
    private static final int key_res_pos_68 = 64;
    private static final int key_res_len_68 = 1;
    private static final int unique_tag_68=65;
    private static final int user_card_pos_68 = 54;
    private static final int user_card_len_68 = 10;


    /**
     * Layout for a 74-character eKey: the card number widens to 16 characters (54-69), moving the
     * one-character field to 70 and the tag to 71-73.
     */
    private static final int key_res_pos_74=70;
    private static final int key_res_len_74=1;
    private static final int unique_tag_74=71;
    private static final int  user_card_pos_74=54;
    private static final int  user_card_len_74=16;

    /**
     * Returns characters 0-31; a non-null eKey shorter than 32 characters makes substring throw
     * StringIndexOutOfBoundsException.
     */
    static String getDevKey(String ekey, boolean isEncode) {
        if (ekey == null) {
            return "";
        }
        String dev_key ;
        if(!isEncode){
            dev_key=ekey.substring(dev_key_pos, dev_key_pos + dev_key_len);
        }else{
            dev_key=getDecodeEkey(ekey).substring(dev_key_pos, dev_key_pos + dev_key_len);
        }
        return dev_key;
    }

    /**
     * Returns the 11 characters at 32-42, so the input must be at least 43 characters long.
     */
    static String getUserIdentity(String ekey, boolean isEncode) {
        if (ekey == null) {
            return "";
        }
        String user_identity;
        if(!isEncode){
            user_identity = ekey.substring(user_identity_pos, user_identity_pos + send_phone_len);
        }else{
            user_identity =getDecodeEkey(ekey).substring(user_identity_pos, user_identity_pos + send_phone_len);
        }
        return user_identity;
    }

    /**
     * Returns the 11 characters at 43-53, so the input must be at least 54 characters long;
     * SendCMDUtils uses this as the receiving side's identity.
     */
    static String getResIdentity(String ekey, boolean isEncode) {
        if (ekey == null) {
            return "";
        }
        String res_identity;
        if(!isEncode){
         res_identity = ekey.substring(res_identity_pos, res_identity_pos + rec_phone_len);
        }else{
            res_identity=getDecodeEkey(ekey).substring(res_identity_pos, res_identity_pos + rec_phone_len);
        }
        return res_identity;
    }
    /**
     * Only lengths 68 and 74 are recognised, and any other length returns "". For a 74-character
     * eKey the result is characters 54-69, 16 long.
     */
    static String getCardno(String ekey, boolean isEncode) {
        if (ekey == null) {
            return "";
        }
        String card_num = "";
        if(!isEncode){
            if(ekey.length()==68){
                card_num = ekey.substring(user_card_pos_68, user_card_pos_68 + user_card_len_68);
            }else if(ekey.length()==74){
                card_num = ekey.substring(user_card_pos_74, user_card_pos_74 + user_card_len_74);
            }
        } else {
            if (ekey.length() == 68) {
                card_num =getDecodeEkey(ekey).substring(user_card_pos_68, user_card_pos_68 + user_card_len_68);
            } else if (ekey.length() == 74) {
                card_num =getDecodeEkey(ekey).substring(user_card_pos_74, user_card_pos_74 + user_card_len_74);
            }
        }
        return card_num;
    }
    /**
     * Returns the single character right after the card number: index 64 for 68 characters, index
     * 70 for 74, or "" for other lengths. SendCMDUtils parses it with Integer.parseInt.
     */
    static String getRes(String ekey, boolean isEncode) {
        if (ekey == null) {
            return "";
        }
        String dev_res="";
        if(!isEncode){
            if(ekey.length()==68){
                dev_res = ekey.substring(key_res_pos_68, key_res_pos_68 + key_res_len_68);
            }else if(ekey.length()==74){
                dev_res = ekey.substring(key_res_pos_74, key_res_pos_74 + key_res_len_74);
            }
        } else {
            if (ekey.length() == 68) {
                dev_res =getDecodeEkey(ekey).substring(key_res_pos_68, key_res_pos_68 + key_res_len_68);
            } else if (ekey.length() == 74) {
                dev_res =getDecodeEkey(ekey).substring(key_res_pos_74, key_res_pos_74 + key_res_len_74);
            }
        }
        return dev_res;
    }
    /**
     * Returns the three characters after the one-character field for both supported lengths; the
     * end index comes from the input length even in the isEncode branch.
     */
    static String getUniqueTag(String ekey, boolean isEncode) {
        if (ekey == null) {
            return "";
        }
        String unique_tag="";
        if(!isEncode){
            if(ekey.length()==68){
                unique_tag = ekey.substring(unique_tag_68, ekey.length());
            }else if(ekey.length()==74){
                unique_tag = ekey.substring(unique_tag_74, ekey.length());
            }
        } else {
            if (ekey.length() == 68) {
                unique_tag =getDecodeEkey(ekey).substring(unique_tag_68, ekey.length());
            } else if (ekey.length() == 74) {
                unique_tag =getDecodeEkey(ekey).substring(unique_tag_74, ekey.length());
            }
        }
        return unique_tag;
    }

    static String getDecodeEkey(String encode){
       return null;
    }

}
