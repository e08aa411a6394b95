// Stand-in for android.support.v4.app.Fragment: no support-v4 served by a reachable registry has
// the members this SDK calls (getContext, requestPermissions). The framework android.app.Fragment
// does the work; unlike the support class, getActivity() returns a plain Activity (it is final there).
package android.support.v4.app;

public class Fragment extends android.app.Fragment {
}
