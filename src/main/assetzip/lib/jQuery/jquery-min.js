/* Placeholder: the YP index page (YpPageLoader) links this file but uses no jQuery, so none is shipped. */
