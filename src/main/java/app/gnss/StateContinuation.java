/*
 * Holds the state of a suspended requestDemoLicence call on its owner model. On resume, i stores
 * the result, sets the top bit of label and re-enters requestDemoLicence with null arguments and
 * this object.
 */
package app.gnss;

import coroutine.context.d_2;

import f6.c_2;

import l6.l_2;

public final class StateContinuation extends c_2 {
    public AppModel savedModel;
    public l_2 savedCallback;
    public Object result;
    public int label;
    public final AppModel owner;

    public StateContinuation(AppModel owner, d_2 completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object i(Object result) {
        this.result = result;
        this.label |= 0x80000000;
        return owner.requestDemoLicence(null, null, this);
    }
}
