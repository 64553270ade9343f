package app.printing;

import org.json.JSONObject;

/**
 * IPP 打印作业提交结果。
 */
public final class PrintJobResult {
    /** 打印机分配的作业编号。 */
    public final int jobId;
    /** IPP 打印作业状态。 */
    public final int state;
    /** IPP 状态码。 */
    public final int ippStatus;
    /** 作业状态是否为终态（7、8、9）。 */
    public final boolean terminal;

    /**
     * 构造结果并派生是否处于终态。
     *
     * @param jobId 打印机分配的作业编号。
     * @param state IPP 打印作业状态。
     * @param ippStatus IPP 状态码。
     */
    public PrintJobResult(int jobId, int state, int ippStatus) {
        this.jobId = jobId;
        this.state = state;
        this.ippStatus = ippStatus;
        // These are the IPP job states canceled, aborted and completed.
        terminal = state == 7 || state == 8 || state == 9;
    }

    /**
     * 序列化为协议结果对象。
     *
     * @return 协议层任务结果对象。
     */
    public final JSONObject toJson() {
        int ippStatus = this.ippStatus;
        try {
            // `accepted` is always true, and any nonzero IPP status is reported as substituted
            // options.
            return new JSONObject().put("job_id", jobId).put("state", state).put("accepted", true)
                    .put("terminal", terminal).put("ipp_status", ippStatus).put("options_substituted", ippStatus != 0);
        } catch (Exception e) { throw new IllegalStateException(e); }
    }
}
