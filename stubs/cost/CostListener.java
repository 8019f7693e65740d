/** Stand-in for the carrier SMS billing SDK's listener interface (package cost), as Menu uses it; the real SDK is not available. */
package cost;

/**
 * What the billing SDK calls back on. The four soft-key labels are UTF-8 text, as the SDK keeps
 * them: "确定"/"返回" for the send and reminder screens, "放弃"/"继续" for the result screen.
 */
public interface CostListener {

    /** "确定": left soft key of the send and reminder screens. */
    byte[] sendLeftSoftKey = { (byte) 0xE7, (byte) 0xA1, (byte) 0xAE, (byte) 0xE5, (byte) 0xAE, (byte) 0x9A };

    /** "返回": right soft key of the send and reminder screens. */
    byte[] sendRightSoftKey = { (byte) 0xE8, (byte) 0xBF, (byte) 0x94, (byte) 0xE5, (byte) 0x9B, (byte) 0x9E };

    /** "放弃": left soft key of the result screen (giveUpCost). */
    byte[] confirmLeftSoftKey = { (byte) 0xE6, (byte) 0x94, (byte) 0xBE, (byte) 0xE5, (byte) 0xBC, (byte) 0x83 };

    /** "继续": right soft key of the result screen (continueCost). */
    byte[] confirmRightSoftKey = { (byte) 0xE7, (byte) 0xBB, (byte) 0xA7, (byte) 0xE7, (byte) 0xBB, (byte) 0xAD };

    /** One SMS of a purchase was sent. */
    void remindProcess(int transactionType, int code, int detail);

    /** The purchase ended: 0 paid; 1, 2 and 4 not paid; 3 a provider message to show. */
    void remindResult(int resultCode, String resultMessage);

    /** The text and price details for the purchase about to be offered. */
    void changeSmsData(int extraCost, String dialogText, int priceOverride);
}
