// Stand-in for the HCE service of another app (component com.zjtech.cep/.service.HCEService, not served): it keeps
// the user's virtual transit cards in memory and answers the CepService calls the app makes. Registered for that
// component in Robolectric in place of the other app. The cards it issues are on the card platform's record
// (issued), which the operator's back end shares; loads the operator issues for paid orders wait in a card's
// pending list (credit) until the app loads them.
package com.zjtech.cep.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.e.cep.CepCallBack;
import com.e.cep.CepService;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HCEService extends Service {
    /** Issuer code (what the app names a card by) -> the issuer id the card file carries. */
    static final Map<String, String> ISSUERS = new HashMap<>();

    static {
        ISSUERS.put("35070000010000", "01544010");
        ISSUERS.put("35060000010000", "01523990");
    }

    static final int EMPTY = 0x1001, ACCOUNT = 0x1003, ID_CARD = 0x1004, PHONE = 0x1005, UNSUPPORTED = 0x100B,
            APPLIED = 0x100E, NO_DATA = 0x1010, BAD_COMMAND = 0x1012, NOT_APPLIED = 0x1013;

    /** The service's version state: 2 asks the app to update the service. */
    public int status = 1;
    /** The registered user {token, name, id card, phone}; null before registration. */
    public String[] user;
    /** Cards by issuer code: card number, balance (cents) and the pending loads (cents). */
    public final Map<String, Card> cards = new LinkedHashMap<>();
    public String defaultCard;
    /** The card platform's record of the cards issued, by card number, shared with the operator's back end. */
    public static final Map<String, Card> issued = new ConcurrentHashMap<>();

    public static class Card {
        public String cardNo;
        /** The issuer id the card file carries, and the registered user's name. */
        public String issuerID, holder;
        public int balance;
        public final List<Integer> pending = new ArrayList<>();
        /** The order numbers of the loads applied. */
        public final List<String> loaded = new ArrayList<>();
    }

    /** The operator's part: a paid load issued to the card of this number, when the platform issued it. */
    public static void credit(String cardNo, int cents) {
        Card card = issued.get(cardNo);
        if (card != null) card.pending.add(cents);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private final CepService.Stub binder = new CepService.Stub() {
        @Override
        public void registerCallback(CepCallBack cb) {
            // this stand-in sends no events
        }

        @Override
        public boolean isReady() {
            return user != null;
        }

        @Override
        public int queryStatus(String issuerCode) {
            return user == null ? ACCOUNT : !ISSUERS.containsKey(issuerCode) ? UNSUPPORTED : cards.containsKey(issuerCode) ? 1 : 0;
        }

        /** Whether the card of this issuer is the default one (1) or not (0). */
        @Override
        public int remove(String issuerCode) {
            return issuerCode.equals(defaultCard) ? 1 : 0;
        }

        /** Registers the user: token, name, id card number, phone. */
        @Override
        public int sendRecord(String token, String name, String idCard, String phone) {
            if (token == null || token.isEmpty() || name == null || name.isEmpty()) return EMPTY;
            if (idCard == null || !idCard.matches("\\d{17}[\\dX]")) return ID_CARD;
            if (phone == null || !phone.matches("1\\d{10}")) return PHONE;
            user = new String[]{token, name, idCard, phone};
            return 0;
        }

        /** Applies for the card of this issuer; the first card becomes the default. */
        @Override
        public int queryValue(String issuerCode) {
            int state = queryStatus(issuerCode);
            if (state != 0) return state == 1 ? APPLIED : state;
            Card card = new Card();
            card.issuerID = ISSUERS.get(issuerCode);
            card.cardNo = String.format("%s%011d", card.issuerID, cards.size() + 1);
            card.holder = user[1];
            cards.put(issuerCode, card);
            issued.put(card.cardNo, card);
            if (defaultCard == null) defaultCard = issuerCode;
            return 0;
        }

        @Override
        public int connect(String issuerCode) {
            return cards.containsKey(issuerCode) ? 0 : NOT_APPLIED;
        }

        /** Makes the card of this issuer the default one. */
        @Override
        public int disconnect(String issuerCode) {
            if (!cards.containsKey(issuerCode)) return NOT_APPLIED;
            defaultCard = issuerCode;
            return 0;
        }

        @Override
        public int setEnabled(String issuerCode, boolean enabled) {
            return connect(issuerCode);
        }

        @Override
        public String getVersion() {
            return "1.0";
        }

        @Override
        public int getStatus() {
            return status;
        }

        /** A card command (first byte): 5D card file, 5C balance, 52 pending loads, 53 load; answer tag, length, data. */
        @Override
        public int transferData(String issuerCode, byte[] input, byte[] output) {
            Card card = cards.get(issuerCode);
            if (card == null) return NOT_APPLIED;
            if (input == null || input.length == 0) return EMPTY;
            String reply;
            switch (input[0]) {
                case 0x5D:
                    reply = ISSUERS.get(issuerCode) + "0000000000000" + card.cardNo + "00000000000000000000";
                    break;
                case 0x5C:
                    reply = String.format("%08X", card.balance);
                    break;
                case 0x52:
                    reply = String.format("%04X%08X", card.pending.size(), sum(card.pending, card.pending.size()));
                    break;
                case 0x53: {
                    // length(2) amount(4) count(2) order number
                    if (input.length < 9 || ((input[1] & 0xFF) << 8 | input[2] & 0xFF) != input.length - 3) return EMPTY;
                    int amount = new BigInteger(1, new byte[]{input[3], input[4], input[5], input[6]}).intValue();
                    int count = (input[7] & 0xFF) << 8 | input[8] & 0xFF;
                    if (count == 0 || count > card.pending.size() || sum(card.pending, count) != amount) return NO_DATA;
                    card.pending.subList(0, count).clear();
                    card.balance += amount;
                    StringBuilder order = new StringBuilder();
                    for (int i = 9; i < input.length; i++) order.append(String.format("%02X", input[i]));
                    card.loaded.add(order.toString());
                    reply = String.format("%08X", card.balance);
                    break;
                }
                default:
                    return BAD_COMMAND;
            }
            String answer = String.format("%02X%04X", input[0], reply.length() / 2) + reply;
            for (int i = 0; i < answer.length() / 2 && i < output.length; i++)
                output[i] = (byte) Integer.parseInt(answer.substring(i * 2, i * 2 + 2), 16);
            return 0;
        }
    };

    static int sum(List<Integer> loads, int count) {
        int sum = 0;
        for (int i = 0; i < count; i++) sum += loads.get(i);
        return sum;
    }
}
