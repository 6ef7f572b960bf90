window.siteStatic = true;
