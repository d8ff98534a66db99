package kd.fi.fa.opplugin;

import java.io.IOException;

import kd.bos.host.Run;

/** The runner's output for one operation of a plug-in on bills of a data file. */
public final class OperationRun {
    private OperationRun() {
    }

    /** The ids of the bills may be followed by the operation's options as name=value. */
    public static String run(String data, Class<?> plugin, String operationKey, String entity, String... idsAndOptions)
            throws IOException {
        String[] args = new String[4 + idsAndOptions.length];
        System.arraycopy(new String[]{data, plugin.getName(), operationKey, entity}, 0, args, 0, 4);
        System.arraycopy(idsAndOptions, 0, args, 4, idsAndOptions.length);
        return Run.run(args);
    }
}
