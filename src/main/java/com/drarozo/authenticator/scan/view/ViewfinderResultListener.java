package com.drarozo.authenticator.scan.view;

import d.a.b.o;
import d.a.b.p;

/**
 * Both the constructor and the callback have empty bodies.
 */
public final class ViewfinderResultListener implements p {

    public ViewfinderResultListener(ViewfinderView viewfinderView) {

    }

    @Override
    public void a(o result) {

    }

}
