// Stand-in for the rewarded-ad service: no ad can be shown here, so it never grants a reward.
package billing;

import android.content.Context;
import android.os.Handler;

public class RewardedAdManager {
    public interface AdListener {
        void onAdStateChanged();
    }

    private AdListener listener;

    public RewardedAdManager(Context context) {
    }

    public void setListener(AdListener listener, Handler handler) {
        this.listener = listener;
    }

    public void removeListener(AdListener listener) {
        if (this.listener == listener) {
            this.listener = null;
        }
    }

    public void showAd() {
    }

    public int getRewardCount() {
        return 0;
    }

    public int getMaxRewards() {
        return 0;
    }

    public void consumeReward() {
    }
}
