// Stand-in for the Facebook SDK's share outcome (a sign-in service, not rebuilt here).
package com.facebook.share;

public interface Sharer {
    class Result {
    }
}
