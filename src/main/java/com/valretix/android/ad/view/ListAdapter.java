/*
 * Turns a product list, fixed at construction, into AdListItemView rows for a ListView, reusing
 * recycled rows and rebinding each one to the product at its position.
 */
package com.valretix.android.ad.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.valretix.android.ad.bean.Product;

import java.util.ArrayList;

final class ListAdapter extends BaseAdapter{

	private Context context; // 运行上下文  
    
	private ArrayList<Product> products ;
	private String placementId;
    public ListAdapter(Context context, String placementId, ArrayList<Product> products) {   
    	
        this.context = context;   
        this.products = products;
        this.placementId = placementId;
    } 
    
    
    @Override
    public int getCount() {  
        return this.products.size();
    } 
   
    @Override
    public Object getItem(int position) {  
    	return getProduct(position);
    } 
    
    private Product getProduct(int position) {  
    	
        return this.products.get(position);
    } 
   
    @Override
    public long getItemId(int position) {  
        // Ids are positions, so they do not stay stable if the list changes.
        return position;   
    }   
   
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {  
        // 获取当前得到的数据   
        Product product = this.getProduct(position);  
        // Recycled views are cast to AdListItemView, so the list must only hand back rows this
        // adapter created.
        if  (convertView == null) {
			// 缓存无数据，new新的；否则复用缓存中的视图
			convertView = new AdListItemView(context, this.placementId);
		}
        ((AdListItemView) convertView).bind(product);
        
        return  convertView;   
    }   
   
 

}
