/*
 * Adapts the result callback interface to a Guava SettableFuture, completing it with the result or
 * the failure. The assertions check, when assertions are enabled, that the future had not already
 * been completed.
 */
package com.selrobex.common.protocols.client.rpc;

import com.selrobex.common.protocols.rpc.Callback;
import com.google.common.util.concurrent.SettableFuture;

/**
 * Callback that completes its wrapped future with the result or the failure.
 */
final class FutureSettingCallback<Type, ID> implements Callback<Type, ID> {

    private final SettableFuture<Type> mCmdFuture;

    public FutureSettingCallback(SettableFuture<Type> theCmdFuture) {
        mCmdFuture = theCmdFuture;
    }

    @Override
    public void handleResult(Type theCommand) {
        boolean set = mCmdFuture.set(theCommand);

        assert set;
    }

    @Override
    public void handleThrowable(ID theId, Throwable theThrowable) {
        // The id is not passed on; only the throwable reaches the future.
        boolean set = mCmdFuture.setException(theThrowable);

        assert set;
    }
}
