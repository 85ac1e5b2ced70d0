/*
 * Renders an ExcelStreamView into a mock response, reopens the bytes as an XLSX workbook, and
 * appends each cell of the first two rows to the Content-disposition header as type:value. One
 * test uses "title##field##width" specs and a file name and expects every cell as text. The other
 * uses separate title and field lists with numberToText off, and expects numeric cells and the
 * default file name.
 */
package com.product.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import com.alibaba.fastjson.JSON;

public class ExcelStreamViewTest {

    /**
     * Only rows 0 and 1 are read, so each view gets one data row. A date cell prints in POI's
     * dd-MMM-yyyy form.
     */
    private static String render(ExcelStreamView view) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        view.render(Collections.emptyMap(), new MockHttpServletRequest(), response);
        Sheet sheet = new XSSFWorkbook(new ByteArrayInputStream(response.getContentAsByteArray())).getSheetAt(0);
        String text = response.getHeader("Content-disposition");
        for (int i = 0; i < 2; i++) {
            for (Cell cell : sheet.getRow(i)) {
                text += "|" + cell.getCellTypeEnum() + ":" + cell;
            }
        }
        return text;
    }

    @Test
    public void writesGoodsRowsWithWholeIds() throws Exception {
        // 1234567890123456789 is beyond the integers a double holds exactly, so only a text cell
        // keeps all 19 digits.
        ExcelStreamView view = new ExcelStreamView(Arrays.asList("ID##id##20", "名称##name##10", "价格##price##8"),
                Arrays.asList(JSON.parse("{id:1234567890123456789,name:'苹果',price:2.5}")));
        view.setFileName("goods");
        assertEquals("attachment;filename=goods.xlsx|STRING:ID|STRING:名称|STRING:价格"
                + "|STRING:1234567890123456789|STRING:苹果|STRING:2.5", render(view));
    }

    @Test
    public void keepsNumbersWhenNumberToTextIsOff() throws Exception {
        ExcelStreamView view = new ExcelStreamView(Arrays.asList("ID", "Price", "Day"), Arrays.asList("id", "price", "day"),
                Arrays.asList(JSON.parseObject("{id:7,price:2.5}").fluentPut("day", new GregorianCalendar(2020, 0, 2).getTime())));
        view.setNumberToText(false);
        // Numbers stay numeric: 7 reads back as 7.0, and the date is a numeric cell shown as a
        // date.
        assertEquals("attachment;filename=reponse.xlsx|STRING:ID|STRING:Price|STRING:Day|NUMERIC:7.0|NUMERIC:2.5|NUMERIC:02-Jan-2020", render(view));
    }
}
