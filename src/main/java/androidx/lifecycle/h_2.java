/*
 * Abstract base class implementing LifecycleContract, adding no members of its own.
 */
package androidx.lifecycle;

import contract.LifecycleContract;

public abstract class h_2 implements LifecycleContract {
}
