/** Stand-in for the carrier SMS billing SDK (package cost): it sends no SMS and never pays; every purchase ends unpaid. */
package cost;

/**
 * The billing SDK as Menu calls it. This stand-in has no paid path of any kind: cost() always
 * answers remindResult(FAILED, ...) at once, and nothing here can be switched to paid.
 */
public class Cost {

    /** The result code this stand-in gives every purchase: not paid. */
    public static final int FAILED = 1;

    /** The text that goes with FAILED: "短信发送失败" (the SMS could not be sent). */
    public static final String FAILED_TEXT = "\u77ed\u4fe1\u53d1\u9001\u5931\u8d25";

    /** Whom the results are told to. */
    protected final CostListener listener;

    public Cost(CostListener listener) {
        this.listener = listener;
    }

    /** Prepares the SDK before an offer. Nothing to prepare here. */
    public void initSmsData() {
    }

    /**
     * Hands the listener the offer text for a product, synchronously, as the caller expects:
     * here the product name, no extra cost and no price override.
     */
    public void flashSmsData(StringBuffer name, int slot, int total, int progress, int unitPrice) {
        listener.changeSmsData(0, name.toString(), 0);
    }

    /** Would send the purchase SMS. Sends nothing and reports the purchase as not paid. */
    public void cost(int price, int count, int slot, int totalProgress, int categoryCount, String content, String url) {
        listener.remindResult(FAILED, FAILED_TEXT);
    }

    /** Would go on with (or stop) a purchase in progress. There is none here. */
    public void continueCost(boolean go) {
    }

    /** Would abandon a purchase in progress. There is none here. */
    public void giveUpCost() {
    }
}
