package com.bs.flt.base.callback;

import com.bigkoo.alertview.f;

/**
 * 说明：AlertView items自定义监听
 */
public interface AlertItemListener extends f{}
