/*
 * Serves GET /goods/export. It loads goods rows through GoodsService with a blank session and
 * empty parameters, then hands the rows and a column spec to ExcelStreamView, and the view's
 * ModelAndView renders the response.
 */
package com.example;

import com.alibaba.fastjson.JSONObject;
import com.product.model.ServiceSession;
import com.product.util.ExcelStreamView;

import java.util.ArrayList;
import java.util.Arrays;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.servlet.ModelAndView;

/**
 * GET /goods/export: the goods rows as an .xlsx file.
 */
@Controller
public class GoodsExportController {

    @Autowired
    private GoodsService goodsService;

    @GetMapping("/goods/export")
    public ModelAndView export() throws Exception {
        // Each column spec is three parts joined by "##", and the middle part is a Goods field
        // name.
        ExcelStreamView view = new ExcelStreamView(Arrays.<Object>asList("Id##goods_id##22", "Code##code##12", "Name##name##20", "Price##price##10", "Shop##shop_id##10"),
                new ArrayList<Object>(goodsService.wrapQueryBeanList(new ServiceSession(), new JSONObject())));
        view.setFileName("goods");
        return view.mav();
    }
}
