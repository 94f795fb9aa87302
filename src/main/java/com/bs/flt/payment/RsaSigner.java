/*
 * Signs outgoing parameter maps and checks signatures on incoming data with SHA-1 RSA. Both
 * directions build the same canonical string: drop null, empty and sign entries, sort the
 * remaining keys, then join them as key=value pairs with &. Signing uses ApiConfig.PRIVATE_KEY and
 * verification uses ApiConfig.PUBLIC_KEY, both read at call time. Signatures travel Base64-encoded
 * twice, and verification decodes twice to match.
 */
package com.bs.flt.payment;

import android.util.Base64;

import com.alibaba.fastjson.JSONObject;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * RSA方式签名验签
 */
public class RsaSigner {

    /**
     * 对Map参数集合进行签名，返回签名字符串
     */
    public static String signParams(Map<String, String> params) {
        Map<String, String> signParams = filterParams(params);
        String content = buildSignContent(signParams);
        return rsaSign(content, ApiConfig.PRIVATE_KEY);
    }

    /**
     * 对Json对象进行签名验证，返回验签结果
     */
    public static boolean verifyJsonSignature(JSONObject jsonObject, String sign) {
        Map<String, String> map = new HashMap<>();
        // Each value goes through getString, so non-string values are signed in their string form;
        // null values are then dropped by filterParams.
        for (String key : jsonObject.keySet()) map.put(key, jsonObject.getString(key));
        Map<String, String> signParams = filterParams(map);
        String content = buildSignContent(signParams);
        return rsaVerify(content, ApiConfig.PUBLIC_KEY, sign);
    }

    /**
     * 对Map参数集合进行签名验证，返回验签结果
     */
    public static boolean verifyMapSignature(Map<String, String> params, String sign) {
        Map<String, String> signParams = filterParams(params);
        String content = buildSignContent(signParams);
        return rsaVerify(content, ApiConfig.PUBLIC_KEY, sign);
    }

    /**
     * 过滤空值和签名字段
     */
    private static Map<String, String> filterParams(Map<String, String> params) {
        Map<String, String> signParams = new HashMap<>();
        if (params != null && params.size() > 0) {
            Set<String> keys = params.keySet();
            Iterator<String> iterator = keys.iterator();
            while (iterator.hasNext()) {
                String name = iterator.next();
                String value = params.get(name);
                // The sign key is excluded in any letter case, e.g. SIGN or Sign, so a map
                // carrying its own signature can be verified as is; empty strings are dropped the
                // same way as nulls.
                if (value == null || value.equals("") || name.equalsIgnoreCase("sign")) {
                    continue;
                }
                signParams.put(name, value);
            }
        }
        return signParams;
    }

    /**
     * 将键值对按照KEY升序排列，拼接为key=value&key=value形式的待签名字符串
     */
    private static String buildSignContent(Map<String, String> params) {
        List<String> keys = new ArrayList<String>(params.keySet());
        // Natural String order is case-sensitive, so uppercase keys sort first; e.g. {b=2, A=3,
        // a=1} yields A=3&a=1&b=2. Signer and verifier must build the string in this same order
        // for signatures to match.
        Collections.sort(keys);
        String prestr = "";
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            String value = params.get(key);
            // Values are appended raw, without URL encoding, so a value containing & or = is
            // signed exactly as it stands.
            prestr = prestr + key + "=" + value + "&";
        }
        // Strips the trailing &; an empty map leaves an empty string, which rsaVerify rejects
        // outright.
        if (prestr.length() > 1) {
            prestr = prestr.substring(0, prestr.length() - 1);
        }
        return prestr;
    }

    /**
     * RSA签名
     */
    private static String rsaSign(String content, String key) {
        try {
            // The key string must Base64-decode to PKCS#8 bytes; any decode or parse failure lands
            // in the catch below.
            byte[] keyBytes = Base64.decode(key, Base64.DEFAULT);
            PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(keyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PrivateKey privateKey = keyFactory.generatePrivate(pkcs8KeySpec);
            java.security.Signature signature = java.security.Signature.getInstance("SHA1WithRSA");
            signature.initSign(privateKey);
            // Content is hashed as UTF-8, as in rsaVerify, so non-ASCII values produce the same
            // bytes on both paths.
            signature.update(content.getBytes("UTF-8"));
            String base64 = android.util.Base64.encodeToString(signature.sign(), Base64.DEFAULT);
            // The Base64 text is encoded a second time, so the result is Base64 of Base64; with
            // the DEFAULT flag both layers contain line breaks and end in a newline.
            return android.util.Base64.encodeToString(base64.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
            // IllegalAccessError is an Error, not an Exception, so callers that catch Exception
            // will not stop it.
            throw new IllegalAccessError("生成密钥签名失败");
        }
    }

    /**
     * RSA验签
     */
    private static boolean rsaVerify(String content, String key, String sign) {
        // Blank content, key or signature returns false before any crypto work, so a parameter set
        // that filters down to nothing never verifies.
        if (content == null || content.trim().length() == 0 || key == null || key.trim().length() == 0 || sign == null || sign.trim().length() == 0) {
            return false;
        }
        try {
            // The signature is decoded twice to undo the double encoding done by rsaSign;
            // malformed input or a bad key ends up as false via the catch.
            return rsaVerifyBytes(content.getBytes("UTF-8"), Base64.decode(key, Base64.DEFAULT), Base64.decode(Base64.decode(sign, Base64.DEFAULT), Base64.DEFAULT));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * RSA验签验证
     */
    private static boolean rsaVerifyBytes(byte[] content, byte[] key, byte[] sign) throws Exception {
        // Key bytes must be an X.509 public key encoding; verify returns false when the signature
        // does not match the content.
        X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(key);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        keyFactory = KeyFactory.getInstance("RSA");
        PublicKey publicKey = keyFactory.generatePublic(x509KeySpec);
        java.security.Signature signature = java.security.Signature.getInstance("SHA1WithRSA");
        signature.initVerify(publicKey);
        signature.update(content);
        return signature.verify(sign);
    }


}
