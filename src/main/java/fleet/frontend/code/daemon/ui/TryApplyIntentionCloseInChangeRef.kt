/*
 * Holds a reference to closeInChange bound to a receiver, with arity 1 and its JVM signature.
 * Invoking it runs closeInChange on that receiver as an AltEnterEntity, with the caller's
 * continuation.
 */
package fleet.frontend.code.daemon.ui

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class TryApplyIntentionCloseInChangeRef(receiver: Any) : FunctionReferenceImpl(
    1,
    receiver,
    // the file facade class of AltEnterPopup.kt cannot be named from Kotlin source
    Class.forName("fleet.frontend.code.daemon.ui.AltEnterPopupKt"),
    "closeInChange",
    "closeInChange(Lfleet/frontend/code/daemon/ui/AltEnterEntity;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
    1,
),
    Function1<Continuation<in Unit>, Any?> {

    /**
     * A receiver that is not an AltEnterEntity throws here. The coroutine starts without
     * dispatcher interception and returns either its result or the suspension marker.
     */
    override fun invoke(completion: Continuation<in Unit>): Any? =
        ::closeInChange.startCoroutineUninterceptedOrReturn(receiver as AltEnterEntity, completion)

}
