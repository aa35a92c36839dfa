/*
 * Holds the three strings of a payV2 answer map; a key the map lacks leaves its field null.
 */
package cc.eltanix.plugin;

import java.util.Map;

/**
 * Reads the map PayTask.payV2 answers with: resultStatus ("9000" paid, "6001" cancelled by the
 * user), result (the signed answer text) and memo (a message for the user).
 */
public class AlipayResult {

    private String resultStatus;
    private String result;
    private String memo;

    /**
     * The map is read once here, so later changes to it do not reach these fields.
     */
    public AlipayResult(Map<String, String> rawResult) {
        this.resultStatus = rawResult.get("resultStatus");
        this.result = rawResult.get("result");
        this.memo = rawResult.get("memo");
    }

    public String getResultStatus() {
        return this.resultStatus;
    }

    public String getResult() {
        return this.result;
    }

    public String getMemo() {
        return this.memo;
    }
}
