/*
 * Builds one row per map in the list, showing a step's title, status icon and subtitle. Each map
 * must hold an Integer string resource id under content, a Boolean under statue and an Integer
 * under running, and a finished row also needs a subtitle string; a missing statue or running
 * value fails when unboxed. A finished row shows the finish icon and its subtitle, and an
 * unfinished row whose running value equals its own position turns red with a spinning icon.
 */
package com.upyun.networktesttool;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class ListViewAdapter extends BaseAdapter {

    private RotateAnimation anim;
    /**
     * Loaded once in the constructor and shared by every row that shows the running state.
     */
    private Animation operatingAnim;

    private List<Map<String,Object>> list;
    private LayoutInflater inflater;//这个是用来加载布局文件的
    private Context context;//上下文

    //自己写的构造函数。获取上下文和要显示的列表。
    @SuppressWarnings("deprecation")
    public ListViewAdapter(Context context, List<Map<String,Object>> list){
        this.context=context;
        this.list=list;
        operatingAnim = AnimationUtils.loadAnimation(context,R.anim.rotate);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so each call inflates a new row, and the visibility settings
        // below start from the layout's defaults.
        View view= LayoutInflater.from(context).inflate(R.layout.item_test,null);

        TextView textView=(TextView)view.findViewById(R.id.textView10);
        TextView textView2=(TextView)view.findViewById(R.id.textView30);
        ImageView imageView = (ImageView)view.findViewById(R.id.imageView);
        ImageView imageView2 = (ImageView)view.findViewById(R.id.imageView7);
        //list-1代表list.size()-1,即最后一项。
        if(position==list.size()-1)
            imageView2.setVisibility(View.GONE);//最后一项，把imageview图标隐藏掉
        else           if (imageView2.isShown() != true)
            imageView2.setVisibility(View.VISIBLE);//否则显示
        //获取content。并把值设为他
        int content=(Integer)list.get(position).get("content");
        // This is the int overload of setText, so content is read as a string resource id.
        textView.setText(content);

        //需要一个标志位。判断当前是否需要显示结果。
         boolean finish = (Boolean)list.get(position).get("statue");
        if(finish){
            imageView.clearAnimation();
            imageView.setImageResource(R.drawable.finish);
            textView.setTextColor(context.getResources().getColor(R.color.detect_text));
            String subtitle = (String)list.get(position).get("subtitle");
            textView2.setVisibility(View.VISIBLE);
            textView2.setText(subtitle);
        }

        //需要一个标志位。判断当前是否是正在操作试项目。
        int run = (Integer)list.get(position).get("running");
        // For example, a map at position 2 with running 2 and statue false gets the spinner; with
        // statue true the finished branch above applies instead.
        if(run==position && finish!=true){
            textView.setTextColor(Color.RED);
            imageView.setImageResource(R.drawable.running);
            imageView.startAnimation(operatingAnim);
        }
        return view;
    }



}
