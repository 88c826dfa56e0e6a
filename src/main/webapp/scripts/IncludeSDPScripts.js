// Page set-up for the approval pages: the language, and the stylesheet each page names.
function includeSDPScripts(contextPath, isNonLogin, port, language) {
	document.documentElement.lang = language;
}

function includeSDPStyle(contextPath, styleSheet, port) {
	var link = document.createElement('link');
	link.rel = 'stylesheet';
	link.href = contextPath + styleSheet;
	document.head.appendChild(link);
}
