/* Stand-in for the platform: the result of an operation: success, the pks it changed, its error texts. */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.IOperationResult;

public class OperationResult implements IOperationResult {
    private boolean success = true;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<String> errorInfo = new ArrayList<>();

    @Override
    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    @Override
    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    /** Error and validation texts; adding one is the operation's failure. */
    public List<String> getAllErrorOrValidateInfo() {
        return errorInfo;
    }

    public void addErrorInfo(String info) {
        errorInfo.add(info);
        success = false;
    }
}
