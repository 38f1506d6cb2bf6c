/*
 * Shows a full-width panel with take-photo, pick-photo and cancel buttons over a dimmed
 * background. Both photo buttons report through one ClickListener and pass the tapped view. Cancel
 * reports through CancelListener, and a tap on the area above the button panel dismisses the
 * popup. Both listeners must be set before their buttons can be tapped, because the handlers call
 * them without a null check.
 */
package app.book;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.zalrilix.R;

public class PhotoPickPopup extends PopupWindow implements View.OnClickListener {
	
	private View popupView;
	private Button takePhotoButton;
	private Button pickPhotoButton;
	private Button cancelButton;
	
	private ClickListener clickListener;
	private CancelListener cancelListener;
	
	public interface ClickListener {
		public void onPhotoChosen(View view);
	}
	
	public interface CancelListener {
		public void onCancelled(View view);
	}

	public PhotoPickPopup(Activity context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		popupView = inflater.inflate(R.layout.selectpopupwindow, null);
		takePhotoButton = (Button) popupView.findViewById(R.id.btn_take_photo);
		pickPhotoButton = (Button) popupView.findViewById(R.id.btn_pick_photo);
		cancelButton = (Button) popupView.findViewById(R.id.btn_cancel);
		
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The popup does not dismiss itself here; closing it is left to the
				// CancelListener.
				cancelListener.onCancelled(v);
			}
		});
		
		pickPhotoButton.setOnClickListener(this);
		takePhotoButton.setOnClickListener(this);
		
		// 设置弹出窗体的View
        this.setContentView(popupView);
        // 设置弹出窗体的宽
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // 设置弹出窗体的高
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // 设置弹出窗体可获取焦点
        this.setFocusable(true);
        // 实例化一个ColorDrawable颜色为半透明
        ColorDrawable dw = new ColorDrawable(0x88000000);
        // 设置弹出窗体的背景
        this.setBackgroundDrawable(dw);
        // 点击弹出布局上方区域时关闭窗体
        popupView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The panel's top edge in popupView's coordinates, the same frame getY uses here.
				// So y < top means the touch was released on the dimmed area above the panel.
				int top = popupView.findViewById(R.id.pop_layout).getTop();
				int y=(int) event.getY();
				if(event.getAction()==MotionEvent.ACTION_UP){
					if(y<top){
						PhotoPickPopup.this.dismiss();
					}
				}				
				// Returning true consumes every touch that reaches popupView, including touches on
				// the panel outside the buttons.
				return true;
			}
        });
		
		
	}

	public void setClickListener(ClickListener clickListener) {
		this.clickListener = clickListener;
	}
	
	public void setCancelListener(CancelListener cancelListener) {
		this.cancelListener = cancelListener;
	}

	@Override
	public void onClick(View v) {
		// v is the tapped button, so its id tells take-photo from pick-photo. The popup stays
		// open.
		clickListener.onPhotoChosen(v);
	}
}
