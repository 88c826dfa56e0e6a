<%@ page contentType="text/html;charset=UTF-8" %>
<html>
<head><title>Not authorized</title><link rel="stylesheet" href="/style/style.css"></head>
<body><p class="thankyou">This approval link is not for the user signed in. Sign in as its approver to use it.</p></body>
</html>
