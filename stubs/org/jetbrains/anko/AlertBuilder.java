// Stand-in for Anko's AlertBuilder: the small alert-building interface the app's dialogs use.
package org.jetbrains.anko;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public interface AlertBuilder<D extends DialogInterface> {
    Context getCtx();

    CharSequence getMessage();

    void setMessage(CharSequence message);

    View getCustomView();

    void setCustomView(View view);

    boolean isCancelable();

    void setCancelable(boolean cancelable);

    void positiveButton(String buttonText, Function1<? super DialogInterface, Unit> onClicked);

    void positiveButton(int buttonTextResource, Function1<? super DialogInterface, Unit> onClicked);

    void negativeButton(String buttonText, Function1<? super DialogInterface, Unit> onClicked);

    void negativeButton(int buttonTextResource, Function1<? super DialogInterface, Unit> onClicked);

    D show();
}
