/*
 * Shows a single placeholder row, built from the adapter_no_data layout, for a RecyclerView that
 * has nothing else to list. getItemCount is fixed at 1 and binding does nothing, so the row never
 * changes with data.
 */
package com.bs.flt.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.bs.flt.R;

public class NoDataAdapter extends RecyclerView.Adapter{
    private Context context;
    private LayoutInflater inflater;
    public NoDataAdapter(Context context){
        this.context = context;
        inflater =LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createNoDataViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((NoDataViewHolder)holder, position);
    }

    public NoDataViewHolder createNoDataViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.adapter_no_data, parent, false);
        return new NoDataViewHolder(view);
    }

    /**
     * There is nothing to fill, so the placeholder is shown exactly as inflated.
     */
    public void bindViewHolder(NoDataViewHolder holder, int position) {
    }

    @Override
    public int getItemCount() {
        return 1;
    }
    class NoDataViewHolder extends RecyclerView.ViewHolder{

        public NoDataViewHolder(View itemView) {
            super(itemView);
            // The holder declares no bound fields, so this call attaches nothing.
            ButterKnife.bind(this, itemView);
        }
    }
}
