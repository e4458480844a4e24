/*
 * Adapter that turns one registered console method into a writeLog call: the index fixed at
 * construction picks the log level, and the call returns whatever writeLog returns.
 */
package jp.co.gallarix.hybridapp.appbase.api.console;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import org.json.JSONObject;

public final class ConsoleMethod implements ApiExecutor.ObjectArgsMethod {

    public final int methodIndex;
    public final Console console;

    public ConsoleMethod(Console console, int methodIndex) {
        this.methodIndex = methodIndex;
        this.console = console;
    }

    @Override
    public final boolean invoke(String callbackId, JSONObject args) {
        Console.MethodName methodName;
        switch (methodIndex) {
            case 0:
                methodName = Console.MethodName.VERBOSE;
                break;
            case 1:
                methodName = Console.MethodName.DEBUG;
                break;
            case 2:
                methodName = Console.MethodName.INFO;
                break;
            case 3:
                methodName = Console.MethodName.WARN;
                break;
            case 4:
                methodName = Console.MethodName.ERROR;
                break;
            // Index 5 and any index outside 0 to 4 map to LOG.
            default:
                methodName = Console.MethodName.LOG;
                break;
        }
        // writeLog returns true on success and on failure alike.
        return console.writeLog(methodName, callbackId, args);
    }

}
