/*
 * Stand-in online server (part of stubs/standin): the billing and sign-in service behind the
 * header-only posts (auth with "acceptingTandC", purchase with "purchaseRequest"). It answers as
 * for a user who has not paid: terms first (TandCNotAccepted with a terms URL), then, once the
 * terms are accepted, Limited with the trial expired; a purchase never succeeds. Every answer
 * carries a transaction key in the hex form the program parses (pairs with bit 7 set skipped,
 * then one pair, then the validity in hours).
 *
 * Only test code (src/test/java, package standin.server) can change that, through the
 * package-private hooks below; there is no flag, property or request for it.
 */
package standin.server;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

final class SubscriptionDesk {

    static final String PRODUCT_NAME = "Navigator Plus (stand-in)";
    static final String PRODUCT_ID = "NAVPLUS-12M";

    private final SecureRandom random = new SecureRandom();
    private boolean termsAccepted;

    // test-only switches
    private boolean paid;
    private int forcedTransactionStatus;
    private int forcedVersionStatus;
    private String forcedUpdateUrl;
    private int forcedHttpError;

    /** Test hook: answer as for a user who has paid (auth Paid, purchases succeed). */
    synchronized void setPaid(boolean paid) {
        this.paid = paid;
    }

    /** Test hook: header transactionStatus on every CLD and activity reply (0 = none). */
    synchronized void setTransactionStatus(int status) {
        this.forcedTransactionStatus = status;
    }

    /** Test hook: header versionStatus (and updateUrl) on every reply (0 = none). */
    synchronized void setVersionStatus(int status, String updateUrl) {
        this.forcedVersionStatus = status;
        this.forcedUpdateUrl = updateUrl;
    }

    /** Test hook: answer every request with this HTTP status (0 = normal answers). */
    synchronized void setHttpError(int status) {
        this.forcedHttpError = status;
    }

    synchronized int transactionStatus() {
        return forcedTransactionStatus;
    }

    synchronized int versionStatus() {
        return forcedVersionStatus;
    }

    synchronized String updateUrl() {
        return forcedUpdateUrl;
    }

    synchronized int httpError() {
        return forcedHttpError;
    }

    /** A fresh transaction key: "01", the validity in hours (24 = "18"), then 12 random hex digits. */
    String newTransactionKey() {
        StringBuilder sb = new StringBuilder("0118");
        for (int i = 0; i < 6; i++) {
            sb.append(String.format("%02x", random.nextInt(256)));
        }
        return sb.toString();
    }

    /** Reply headers for an auth request. */
    synchronized Map<String, String> authenticate(String acceptingTandC, String termsUrl) {
        if ("true".equalsIgnoreCase(acceptingTandC)) {
            termsAccepted = true;
        }
        Map<String, String> h = new LinkedHashMap<>();
        if (!termsAccepted) {
            h.put("authstatus", "TandCNotAccepted");
            h.put("termsurl", termsUrl);
        } else if (paid) {
            h.put("authstatus", "Paid");
            h.put("productname", PRODUCT_NAME);
            h.put("lastsubscriptionday", lastDay());
            h.put("recurring", "true");
        } else {
            h.put("authstatus", "Limited");
            h.put("trialexpired", "true");
            h.put("productname", PRODUCT_NAME);
        }
        h.put("txnkey", newTransactionKey());
        return h;
    }

    /** Reply headers for a purchase request: a failure unless a test switched the desk to paid. */
    synchronized Map<String, String> purchase(String productId) {
        Map<String, String> h = new LinkedHashMap<>();
        if (paid) {
            h.put("purchasestatus", "Success");
            h.put("authstatus", "Paid");
            h.put("productname", PRODUCT_NAME);
            h.put("lastsubscriptionday", lastDay());
            h.put("recurring", "true");
        } else {
            h.put("purchasestatus", "Failure");
            h.put("authstatus", termsAccepted ? "Limited" : "TandCNotAccepted");
            h.put("trialexpired", "true");
            h.put("productname", PRODUCT_NAME);
        }
        h.put("txnkey", newTransactionKey());
        return h;
    }

    private static String lastDay() {
        return new SimpleDateFormat("dd/MM/yyyy").format(new Date(System.currentTimeMillis() + 365L * 86400000L));
    }
}
