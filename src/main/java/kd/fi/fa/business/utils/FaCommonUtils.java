package kd.fi.fa.business.utils;

import java.util.stream.Collectors;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;

/**
 * Helpers for operations that a plug-in runs on other bills.
 */
public class FaCommonUtils {

    /** Stops the calling operation with the messages of a failed operation. */
    public static void handleOperationResult(OperationResult result) {
        if (!result.isSuccess() || result.getMessage() != null) {
            String messages = result.getAllErrorOrValidateInfo().stream().map(info -> info.getMessage()).collect(Collectors.joining("\n"));
            throw new KDBizException(result.getMessage() == null ? messages : result.getMessage() + "\n" + messages);
        }
    }
}
