package app.book;

import com.zalrilix.R;

/**
 * app.book中用到的资源id
 */
public class AppResources {

    public static class AnimResources {
        public static int design_fab_in = R.anim.design_fab_in;
        public static int design_fab_out = R.anim.design_fab_out;
    }
}
