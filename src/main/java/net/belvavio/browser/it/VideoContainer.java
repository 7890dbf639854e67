package net.belvavio.browser.it;

/** Empty pager slot (reserved slot in private mode, or the page to swipe onto after going back). */
class VideoContainer extends TabStateAdapter {
}
