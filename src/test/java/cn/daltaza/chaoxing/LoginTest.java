package cn.daltaza.chaoxing;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LoginTest extends AppTest {

    @Test
    public void startWithoutSessionShowsLogin() {
        start();
        waitForText("请先登录");
        assertEquals(R.id.loginFragment, currentDestination());
    }
}
