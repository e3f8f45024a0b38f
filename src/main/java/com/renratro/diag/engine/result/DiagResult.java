package com.renratro.diag.engine.result;

/**
 * The outcome of one test: a result code and optional data.
 * Codes: -2 not run, -1 hardware absent or unsupported, 0 fail or timeout, 1 pass, 2 skipped or
 * invalid, 3 fail, 4 run the test again.
 */
public class DiagResult {
    private final int result;
    private final Object data;

    /**
     * Same as passing null data; toString then leaves the data out.
     */
    public DiagResult(int result) {
        this(result, null);
    }

    public DiagResult(int result, Object data) {
        this.result = result;
        this.data = data;
    }

    public int getDiagResult() {
        return result;
    }

    public Object getDiagData() {
        return data;
    }

    @Override
    public String toString() {
        // With result 1 and no data: DiagResult{result=1}; with data x: DiagResult{result=1,
        // data=x}.
        return "DiagResult{result=" + result + (data != null ? ", data=" + data : "") + "}";
    }
}
