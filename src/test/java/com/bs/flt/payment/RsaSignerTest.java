/*
 * Checks RsaSigner with freshly generated RSA keys placed in ApiConfig's static key fields. The
 * signature from signParams is verified with the JDK's SHA1WithRSA over the expected text.
 * verifyJsonSignature is tried on a reply whose value is a number.
 */
package com.bs.flt.payment;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RsaSignerTest {
    @Test
    public void signatureCoversTheNonEmptyParamsSortedByNameAndSkipsSign() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // getEncoded gives the PKCS#8 form of the private key, stored as Base64 text for
        // signParams to read.
        ApiConfig.PRIVATE_KEY = Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded());
        Map<String, String> params = new HashMap<>();
        params.put("redirect_url", "http%3A%2F%2Fx");
        params.put("appVer", "V01");
        params.put("cardNo", "");
        params.put("sign", "old");
        String sign = RsaSigner.signParams(params);
        Signature rsa = Signature.getInstance("SHA1WithRSA");
        rsa.initVerify(keys.getPublic());
        // The expected text leaves out the empty cardNo and the old sign and joins the rest as
        // name=value sorted by name. Values are kept unchanged, so %3A stays encoded.
        rsa.update("appVer=V01&redirect_url=http%3A%2F%2Fx".getBytes("UTF-8"));
        Base64.Decoder mime = Base64.getMimeDecoder();
        // The returned sign is Base64 of Base64 text, so it is decoded twice; the MIME decoder
        // tolerates line breaks.
        assertTrue(rsa.verify(mime.decode(mime.decode(sign))));
    }

    @Test
    public void aReplyWithANumberVerifiesOverItsText() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        ApiConfig.PRIVATE_KEY = Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded());
        ApiConfig.PUBLIC_KEY = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        // Signed over the text "3000", while the reply holds the number 3000 plus its own sign
        // field. Passing shows the number is checked as its text and the sign field is left out,
        // as in signing.
        String sign = RsaSigner.signParams(Collections.singletonMap("amount", "3000"));
        assertTrue(RsaSigner.verifyJsonSignature(new JSONObject().fluentPut("amount", 3000).fluentPut("sign", sign), sign));
    }
}
