/*
 * Callback for menu choices that show the home page or the notebook list.
 */
package com.special.ResideMenu;

public interface IResideMenuObserver {
    void Show_home_page();

    void Show_note_book_list();
}
