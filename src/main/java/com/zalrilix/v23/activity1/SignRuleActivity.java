/*
 * Sign-in rules screen: onCreate binds the views, sets the header title, makes rule05 scrollable
 * and fills it with the four joined rule paragraphs, and the top button's click finishes the
 * activity. Binding must come first, since each later step uses a bound field.
 */
package com.zalrilix.v23.activity1;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.zalrilix.R;
import com.zalrilix.activity.BaseActivity;

public class SignRuleActivity extends BaseActivity {

    @Bind(R.id.top_btn)
    ImageButton topBtn;
    @Bind(R.id.textTile)
    TextView textTile;
    @Bind(R.id.title_action_image)
    ImageView titleActionImage;
    @Bind(R.id.title_action)
    Button titleAction;
    @Bind(R.id.rule01)
    TextView rule01;
    @Bind(R.id.rule02)
    TextView rule02;
    @Bind(R.id.rule03)
    TextView rule03;
    @Bind(R.id.rule04)
    TextView rule04;
    @Bind(R.id.rule05)
    TextView rule05;
    @Bind(R.id.activity_sign_rule)
    LinearLayout activitySignRule;

    String rulePart1 = "1.用户注册成功登录之后,送基础20积分;用户每天参与签到即可获得5积分,在3.0版本基础上,联系签到7天之后每天参与签到即可获得10积分.签到过程中有一次中断,则每天签到获得5积分,7天之后每天签到获得10积分,中断一次,以此循环;";
    String rulePart2 = "2.在3.0之后的版本，将逐步完善积分等级称号；签到的积分累计达到100积分,则获得\"学霸\"称号;累计达到200积分,获得\"学神\"到400积分,获得\"学魔\"称号;";
    String rulePart3 = "3.在3.0之后的版本,将逐步完善积分的回馈;积分累计达到200,在购买资料时可以抵扣(抵扣方式之后会逐步完善)现金;积分累计达到400,购买资料不仅可以抵扣现金,还能免费看一定价格内的付费资源;";
    String rulePart4 = "4.签到规则由书伴APP根据国家相关的法律规则和规章制度予以修改,签到奖励会不定期调整,本规则最终解释权归书伴APP所有.";

    /**
     * Because the left operand is a String, each '\n' char is appended as a line break, giving
     * four paragraphs in one text block.
     */
    String ruleText = rulePart1 + '\n' + rulePart2 + '\n' + rulePart3 + '\n' + rulePart4;

    @OnClick(R.id.top_btn)
    public void onClick() {
        // Finishing this screen goes back to the SignActivity that opened it.
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_rule);
        ButterKnife.bind(this);
        setTitle();
        //rule05设置为可移动
        enableRule05Scrolling();
        showRuleText();
    }

    /**
     * 展示签到规则
     */
    private void showRuleText() {
        // All of the rule text goes into rule05; rule01 to rule04 are bound but are not written
        // here.
        rule05.setText(ruleText);
    }

    /**
     * 初始化title*
     */
    private void setTitle() {
        // Activity has no two-argument setTitle, so this overload comes from BaseActivity; it
        // takes the root layout plus the title text.
        setTitle(activitySignRule, "签到规则");
    }

    /**
     * rule05设置为可移动
     */
    private void enableRule05Scrolling() {
        // Scrolling is enabled on rule05, which holds the rule text.
        rule05.setMovementMethod(ScrollingMovementMethod.getInstance());
    }
}
