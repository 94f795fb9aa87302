package com.bs.flt.base.callback;

import com.bigkoo.alertview.OnItemClickListener;

/**
 * 说明：AlertView items自定义监听
 */
public interface AlertItemListener extends OnItemClickListener{}
