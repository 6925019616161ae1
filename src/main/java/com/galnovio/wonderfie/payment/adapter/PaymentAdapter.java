/*
 * Feeds a list of storage plans to a list view, one row per plan with its space and its price per
 * month or per year. The row at selectedIndex is drawn with the payment_text color and a visible
 * check icon, the rest in black with the icon hidden. setSelectedIndex does not refresh the list,
 * so a new selection appears on the next getView. Rows are recycled through a ViewHolder stored in
 * each view's tag.
 */
package com.galnovio.wonderfie.payment.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.payment.model.StoragePlan;

import java.util.List;

public class PaymentAdapter extends BaseAdapter {
    /**上下文*/
    private Context context;
    /**布局实例化*/
    private LayoutInflater inflater;
    /**列表数据*/
    private List<StoragePlan> items;
    /**选中项位置序号*/
    private int selectedIndex = -1;
    
    /**
     * 方法说明：构造函数
     * @param context 上下文
     * @param items 列表数据集
     */
    public PaymentAdapter(Context context, List<StoragePlan> items) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }
    
    /**
     * 方法说明：获取选中索引
     * @return 索引
     */
    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * 方法说明：设置选中索引
     * @param selectedIndex 索引
     */
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }
    
    @Override
    public int getCount() {
        // A null list counts as empty, so getView is not asked for rows.
        return null != items ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return null != items ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell plans apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        
        // A fresh row is inflated once and its child views are cached in the tag, so recycled rows
        // skip findViewById.
        if (null == convertView) {
            convertView = inflater.inflate(R.layout.pagment_storageitem, null);
            holder = new ViewHolder();
            holder.spaceText = (TextView) convertView.findViewById(R.id.tv_space);
            holder.moneyText = (TextView) convertView.findViewById(R.id.tv_monney);
            holder.selectIcon = (ImageView) convertView.findViewById(R.id.iv_select);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        // Both branches set colors and icon visibility, so a recycled row never keeps the look of
        // the row it last showed; the initial -1 matches no row.
        if (selectedIndex == position) {
            int color = context.getResources().getColor(R.color.payment_text);
            holder.spaceText.setTextColor(color);
            holder.moneyText.setTextColor(color);
            holder.selectIcon.setVisibility(View.VISIBLE);
        } else {
            holder.spaceText.setTextColor(Color.BLACK);
            holder.moneyText.setTextColor(Color.BLACK);
            holder.selectIcon.setVisibility(View.INVISIBLE);
        }
        
        StoragePlan item = items.get(position);
        // A null plan leaves whatever text the recycled row last held.
        if (null != item) {
            holder.spaceText.setText(item.getSpace());
            String money = item.getCurrency() + " " + item.getPrice();
            // Period "m" in any case gives the per-month string; any other unit, null included,
            // gives per-year. Currency "USD" and price 9.99 give "USD 9.99" as the format
            // argument.
            String text = "m".equalsIgnoreCase(item.getPeriodUnit()) ? context.getString(R.string.wf_payment_space_per_month, money) : context.getString(R.string.wf_payment_space_per_year, money);
            holder.moneyText.setText(text);
        }
        
        return convertView;
    }
    
    class ViewHolder {
        TextView spaceText;
        TextView moneyText;
        ImageView selectIcon;
    }
}
